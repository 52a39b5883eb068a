// Stand-in for the host platform's DecimalField: a number field with its precision (all digits, default 23) and
// scale (default 10); its editor gives the bounds: "min"/"max" with "minm"/"maxm" ("[" or "(", "]" or ")").
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

public class DecimalField extends Field<DecimalField> {
	public int getPrecision() {
		return spec.getInteger("precision") == null ? 23 : spec.getInteger("precision");
	}

	public int getScale() {
		return spec.getInteger("scale") == null ? 10 : spec.getInteger("scale");
	}

	public Map<String, Object> createEditor() {
		Map<String, Object> editor = new HashMap<>();
		editor.put("min", spec.containsKey("min") ? spec.get("min") : "-1E13");
		editor.put("max", spec.containsKey("max") ? spec.get("max") : "1E13");
		editor.put("minm", "[");
		editor.put("maxm", "]");
		return editor;
	}
}
