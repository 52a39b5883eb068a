// Stand-in for the host platform's PointLineChart: a line chart control (metadata control type "pointlinechart")
// with its axes and series; bindData sends it to the client, which here marks it drawn.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class PointLineChart extends Control {
	private final Map<Position, String> margins = new HashMap<>();
	private final List<LineSeries> series = new ArrayList<>();
	private Axis xAxis;
	private Axis yAxis;
	private LocaleString name;
	private boolean showTooltip;
	private boolean drawn;

	public void setMargin(Position position, String value) {
		margins.put(position, value);
	}

	public Axis createXAxis(String name, AxisType type) {
		xAxis = new Axis(name, type);
		return xAxis;
	}

	public Axis createYAxis(String name, AxisType type) {
		yAxis = new Axis(name, type);
		return yAxis;
	}

	public LineSeries createSeries(String name) {
		LineSeries line = new LineSeries(name);
		series.add(line);
		return line;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}

	public String getLegendXAlign() {
		return "center";
	}

	/** Removes the axes and series drawn so far. */
	public void clearGraphic() {
		series.clear();
		xAxis = null;
		yAxis = null;
		drawn = false;
	}

	public void bindData(BindingContext context) {
		drawn = true;
	}

	public Axis getXAxis() {
		return xAxis;
	}

	public Axis getYAxis() {
		return yAxis;
	}

	public List<LineSeries> getSeries() {
		return series;
	}

	/** Whether the chart was bound since it was last cleared. */
	public boolean isDrawn() {
		return drawn;
	}
}
