/*
 * Static hooks that NormalExMessageService calls after saving a new message and after changing its
 * certify state.
 */
package net.taltevan.isone.modules.message.events;

public class MessageEventHelper {

	public static void addMessageAfterEvent(String messId) throws Exception {
	}

	public static void certifyMessageAfterEvent(String messId) throws Exception {
	}

}
