// Stand-in for the host platform's PointLineChart: a line chart control (metadata control type "pointlinechart")
// with its axes and series; bindData sends it to the client (nothing to do here).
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
	private LocaleString name;
	private boolean showTooltip;

	public void setMargin(Position position, String value) {
		margins.put(position, value);
	}

	public Axis createXAxis(String name, AxisType type) {
		xAxis = new Axis();
		return xAxis;
	}

	public Axis createYAxis(String name, AxisType type) {
		return new Axis();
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
	}

	public void bindData(BindingContext context) {
	}

	public Axis getXAxis() {
		return xAxis;
	}

	public List<LineSeries> getSeries() {
		return series;
	}
}
