// Stand-in for the host platform's RequestContext: who is working (current user and org) in this run.
package kd.bos.context;

public class RequestContext {
	private static RequestContext current = new RequestContext();

	private String userId = "0";
	private String userName = "";
	private long orgId;

	public static RequestContext get() {
		return current;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The current user's id as a number. */
	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	/** The address of the web client the user works in; a setting (stub.Settings "url.client"), else a local one. */
	public String getClientUrl() {
		String url = stub.Settings.get("url.client");
		return url == null ? "http://localhost:8080/ierp/index.html" : url;
	}

	public String getTraceId() {
		return "trace";
	}
}
