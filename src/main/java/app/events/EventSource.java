/*
 * Joins the Subscribable and Notifier contracts into one type without adding members.
 */
package app.events;

import notifications.Notifier;

public interface EventSource extends Subscribable, Notifier {
}
