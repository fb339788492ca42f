/*
 * Empty interface: implementing it adds no methods or obligations.
 */
package app.events;

public interface Subscribable {
}
