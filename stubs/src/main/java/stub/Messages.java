// Part of the host stand-in: the message centre's outbox; messages sent through MessageCenterServiceHelper are kept
// here so a run can read them back.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class Messages {
	private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

	private Messages() {
	}

	public static void add(MessageInfo message) {
		SENT.add(message);
	}

	public static List<MessageInfo> sent() {
		return new ArrayList<>(SENT);
	}

	public static void clear() {
		SENT.clear();
	}
}
