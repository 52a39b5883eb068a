// Stand-in for the host platform's ConfirmCallBackListener: the plug-in told of the answer to a confirm box.
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	/** Without a plug-in, every plug-in of the form is told of the answer. */
	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
