/*
 * Mutable holder for one stored bridge row; ActionExecutor reads only ip.
 */
package bridge;

public class BridgeInfo {
    public String mac;
    public String ip;
    public String keyPrefix;
}
