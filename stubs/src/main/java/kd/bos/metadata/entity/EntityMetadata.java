// Stand-in for the host platform's EntityMetadata: the fields of an entity and of its entries, as designed. A field
// spec may give its display "name" and, for numbers, "precision", "scale", "min" and "max"; for text, "maxLength".
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;
import stub.Meta;

public class EntityMetadata {
	private final String id;

	public EntityMetadata(String id) {
		this.id = id;
	}

	public Field<?> getFieldByKey(String key) {
		return find(Meta.json(id), key);
	}

	/** The fields of an entry (of any depth), in the order of the metadata. */
	public List<Field<?>> getEntryFields(String entryKey) {
		List<Field<?>> fields = new ArrayList<>();
		JSONObject entry = entry(Meta.json(id), entryKey);
		JSONObject specs = entry == null ? null : entry.getJSONObject("fields");
		for (String key : specs == null ? List.<String>of() : specs.keySet()) {
			fields.add(Field.of(key, specs.get(key)));
		}
		return fields;
	}

	private static JSONObject entry(JSONObject json, String entryKey) {
		JSONObject entries = json.getJSONObject("entries");
		for (String key : entries == null ? List.<String>of() : entries.keySet()) {
			JSONObject found = key.equals(entryKey) ? entries.getJSONObject(key) : entry(entries.getJSONObject(key), entryKey);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Field<?> find(JSONObject json, String key) {
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null && fields.containsKey(key)) {
			return Field.of(key, fields.get(key));
		}
		JSONObject entries = json.getJSONObject("entries");
		for (String entry : entries == null ? List.<String>of() : entries.keySet()) {
			Field<?> field = find(entries.getJSONObject(entry), key);
			if (field != null) {
				return field;
			}
		}
		return null;
	}
}
