/*
 * Stand-in for the Wireless Messaging API (JSR-120), which the emulator lacks: only what the
 * register form's SMS uses. The emulator serves no "sms://" connection, so opening one fails and
 * the SMS is not paid; a test may install a paid one. Not packed into the phone jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
