/*
 * start keeps the callback and spawns a thread whose run sends one text message built from the
 * SMS.NUMBER and SMS.CONTENT properties, then reports to the callback on that same thread.
 */
package cn.renrotro.j2me.code;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Registers by a paid SMS, off the UI thread; a successful registration hands over to the game
public class SmsRegister implements Runnable {

	private RegCallback callback;

	public void start(RegCallback callback) {
		this.callback = callback;
		new Thread(this).start();
	}

	public void run() {
		RegResult result = new RegResult();
		try {
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + ResourceManager.getProperty("SMS.NUMBER"));
			try {
				TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(ResourceManager.getProperty("SMS.CONTENT"));
				conn.send(message);
			} finally {
				// Closes the connection whether or not the send threw.
				conn.close();
			}
		} catch (Exception e) {
			callback.onFailure(result);
			return;
		}
		// Reached only after a send without exception; waitAndProceed is called before onSuccess.
		callback.waitAndProceed(result);
		callback.onSuccess(result);
	}
}
