/*
 * Stand-in for the Wireless Messaging API (JSR-120): see MessageConnection.
 */
package javax.wireless.messaging;

public interface Message {
}
