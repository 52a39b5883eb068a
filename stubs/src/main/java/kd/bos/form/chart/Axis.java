// Stand-in for the host platform's Axis: an axis of a chart with its name, type and category labels.
package kd.bos.form.chart;

public class Axis {
	private final String name;
	private final AxisType type;
	private String[] categorys = new String[0];

	Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public void setCategorys(String[] categorys) {
		this.categorys = categorys;
	}

	public String[] getCategorys() {
		return categorys;
	}

	public String getName() {
		return name;
	}

	public AxisType getType() {
		return type;
	}
}
