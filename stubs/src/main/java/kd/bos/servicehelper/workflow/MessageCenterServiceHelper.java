// Stand-in for the host platform's MessageCenterServiceHelper: a sent message is kept in stub.Messages.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import stub.Messages;

public class MessageCenterServiceHelper {
	private MessageCenterServiceHelper() {
	}

	public static void sendMessage(MessageInfo message) {
		Messages.add(message);
	}
}
