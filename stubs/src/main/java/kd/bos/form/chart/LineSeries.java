// Stand-in for the host platform's LineSeries: a line of a chart, its points in order; no points gives null data.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineSeries {
	private final String name;
	private final Map<String, Object> props = new HashMap<>();
	private List<Object> data;
	private boolean smooth;

	LineSeries(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	public void setPropValue(String key, Object value) {
		props.put(key, value);
	}

	public void addData(Number value) {
		if (data == null) {
			data = new ArrayList<>();
		}
		data.add(value);
	}

	public void setData(Number[] values) {
		data = new ArrayList<>(Arrays.asList((Object[]) values));
	}

	/** The points, or null before the first. */
	public List<Object> getData() {
		return data;
	}
}
