// Stand-in for the host platform's Field: a field of an entity as designed, with its key, display name and whether
// it must be entered; of() builds the field of a metadata field spec.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The type text before any colon picks the subclass; a combo reads comma-separated value=caption
 * items after it, a bare item captioning itself; other kinds give a plain Field.
 */
public class Field<T> {
	private String key;
	private LocaleString name;
	private boolean mustInput;
	protected JSONObject spec = new JSONObject();

	public static Field<?> of(String key, Object spec) {
		JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
		String type = spec instanceof JSONObject ? json.getString("type") : (String) spec;
		String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
		Field<?> field;
		switch (kind) {
			case "decimal":
			case "price":
			case "amount":
			case "qty":
				field = new DecimalField();
				break;
			case "text":
				field = new TextField();
				break;
			case "date":
			case "datetime":
				field = new DateField();
				break;
			case "combo":
				List<ComboItem> items = new ArrayList<>();
				for (String item : type.substring(type.indexOf(':') + 1).split(",")) {
					int eq = item.indexOf('=');
					items.add(new ComboItem(eq < 0 ? item : item.substring(0, eq), new LocaleString(eq < 0 ? item : item.substring(eq + 1))));
				}
				field = new ComboField(items);
				break;
			default:
				field = new Field<>();
		}
		field.key = key;
		field.name = new LocaleString(json.getString("name") == null ? key : json.getString("name"));
		field.spec = json;
		return field;
	}

	public String getKey() {
		return key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
