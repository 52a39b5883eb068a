// Stand-in for the host platform's OpenStyle: the way a form opens.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** The container (e.g. a tab control) of the opener that the form opens in. */
	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
