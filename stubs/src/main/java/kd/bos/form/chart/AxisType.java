// Stand-in for the host platform's AxisType: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
	category, value
}
