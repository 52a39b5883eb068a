// Stand-in for the host platform's FormShowParameter: which form to open, how, with which custom parameters and
// close callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private OperationStatus status = OperationStatus.ADDNEW;
	private String pageId;
	private String caption;
	private boolean showTitle = true;
	private boolean hasRight;
	private String appId;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.clear();
		if (params != null) {
			customParams.putAll(params);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	/** The parameter the form is shown with. */
	public FormShowParameter getShowParameter() {
		return this;
	}

	/** The page id of the form shown with this parameter (the runtime sets it when the form opens). */
	public String getPageId() {
		if (pageId == null) {
			pageId = java.util.UUID.randomUUID().toString();
		}
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/** Whether the opener vouches for the user's right to see the form. */
	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	/** The app the form is opened in. */
	public String getAppId() {
		return appId;
	}

	/** The app whose services serve the form: the app it is opened in. */
	public String getServiceAppId() {
		return appId;
	}
}
