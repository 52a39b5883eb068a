// Part of the host stand-in: reads metadata/<id>.json from the classpath into entity types, keeping the order of the
// file's fields, entries and controls.
// A field type is text, multilang (a text in several languages), integer, long, decimal, amount, price, qty, boolean,
// date, datetime, "combo:A=name,B=name",
// basedata:<entity>, mulbasedata:<entity> (rows of "fbasedataid", kept as an entry, under its "table"), currency, org, user;
// {"type": ..., "default": ...} gives a default value.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;

public final class Meta {
	private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	private Meta() {
	}

	/** The metadata document of a form or entity, or null when there is none. */
	public static JSONObject json(String id) {
		JSONObject json = JSONS.get(id);
		if (json == null) {
			try (InputStream in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("metadata/" + id + ".json")) {
				if (in == null) {
					return null;
				}
				json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			JSONS.put(id, json);
		}
		return json;
	}

	public static MainEntityType type(String id) {
		MainEntityType type = TYPES.get(id);
		if (type == null) {
			JSONObject json = json(id);
			if (json == null) {
				throw new KDBizException("No metadata for entity " + id);
			}
			String table = json.getString("table") == null ? id : json.getString("table");
			JSONObject fields = json.getJSONObject("fields");
			type = fields != null && fields.containsKey("billstatus")
					? new BillEntityType(id, table, json.getString("name"), json.getString("appId"), json.getString("mainOrg"))
					: new MainEntityType(id, table, json.getString("name"), json.getString("appId"), json.getString("mainOrg"));
			type.addProperty(new DynamicProperty("id", "long"));
			build(type, type, json);
			TYPES.put(id, type);
		}
		return type;
	}

	private static void build(MainEntityType main, EntityType type, JSONObject json) {
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				Object spec = fields.get(key);
				DynamicProperty p;
				if (spec instanceof JSONObject) {
					p = property(key, ((JSONObject) spec).getString("type"), ((JSONObject) spec).getString("table"));
					p.setDefaultValue(((JSONObject) spec).get("default"));
				} else {
					p = property(key, (String) spec, null);
				}
				type.addProperty(p);
			}
		}
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				JSONObject entry = entries.getJSONObject(key);
				EntityType entryType = new EntityType(key, entry.getString("table") == null ? key : entry.getString("table"));
				entryType.setParent(type);
				entryType.addProperty(new DynamicProperty("id", "long"));
				entryType.addProperty(new DynamicProperty("seq", "integer"));
				build(main, entryType, entry);
				type.addProperty(new EntryProp(key, entryType));
				main.getAllEntities().put(key, entryType);
			}
		}
	}

	/** The main entity types read so far. */
	public static Collection<MainEntityType> types() {
		return TYPES.values();
	}

	private static DynamicProperty property(String key, String spec, String table) {
		int colon = spec.indexOf(':');
		String kind = colon < 0 ? spec : spec.substring(0, colon);
		String arg = colon < 0 ? null : spec.substring(colon + 1);
		switch (kind) {
			case "basedata":
				return new BasedataProp(key, arg);
			case "mulbasedata":
				EntityType rowType = new EntityType(key, table == null ? key : table);
				rowType.addProperty(new DynamicProperty("id", "long"));
				rowType.addProperty(new BasedataProp("fbasedataid", arg));
				return new EntryProp(key, rowType);
			case "user":
				return new BasedataProp(key, "bos_user");
			case "currency":
				return new CurrencyProp(key);
			case "org":
				return new OrgProp(key);
			case "price":
				return new PriceProp(key);
			case "amount":
			case "qty":
				return new DynamicProperty(key, "decimal");
			case "datetime":
				return new DynamicProperty(key, "date");
			case "combo":
				List<ValueMapItem> items = new ArrayList<>();
				for (String item : arg.split(",")) {
					int eq = item.indexOf('=');
					items.add(eq < 0 ? new ValueMapItem(item, item) : new ValueMapItem(item.substring(0, eq), item.substring(eq + 1)));
				}
				return new ComboProp(key, items);
			default:
				return new DynamicProperty(key, kind);
		}
	}
}
