/*
 * Empty interface: implementing it adds no methods or obligations.
 */
package notifications;

public interface Notifier {
}
