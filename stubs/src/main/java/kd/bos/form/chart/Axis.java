// Stand-in for the host platform's Axis: an axis of a chart with its category labels.
package kd.bos.form.chart;

public class Axis {
	private String[] categorys = new String[0];

	Axis() {
	}

	public void setCategorys(String[] categorys) {
		this.categorys = categorys;
	}

	public String[] getCategorys() {
		return categorys;
	}
}
