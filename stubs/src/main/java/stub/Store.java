// Part of the host stand-in: the in-memory store of one run. Records are kept by table as plain maps (references
// by id, entries as lists of row maps); one global id sequence serves bills and entry rows. Loads build fresh
// DynamicObjects; saving writes back the properties the object's type declares, gives new rows ids and drops
// removed rows (not those a load with conditions left out), so several entities may share one table. An entity whose
// metadata names an "entry" of the entity in its "table" is a view of that entry's rows: a record per row, with
// "billid" the id of the row's bill.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {
	private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
	private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000_000L);
	private static final Map<String, Integer> NUMBERS = new HashMap<>();

	private Store() {
	}

	/** Empties the store, as a new run starts. */
	public static synchronized void reset() {
		TABLES.clear();
		NUMBERS.clear();
	}

	/** The code rule: the next bill number of an entity. */
	public static synchronized String nextNumber(String entity) {
		int n = NUMBERS.merge(entity, 1, Integer::sum);
		return String.format("%s-%06d", entity.toUpperCase(), n);
	}

	public static long newId() {
		return SEQUENCE.incrementAndGet();
	}

	private static Map<Long, Map<String, Object>> table(String name) {
		return TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/** Every record of the entity, as new objects. */
	public static synchronized List<DynamicObject> all(String entity) {
		MainEntityType type = Meta.type(entity);
		List<DynamicObject> list = new ArrayList<>();
		for (Map<String, Object> raw : records(entity, type).values()) {
			list.add(read(type, raw, null));
		}
		return list;
	}

	public static synchronized DynamicObject get(String entity, Object pk) {
		MainEntityType type = Meta.type(entity);
		Map<String, Object> raw = records(entity, type).get(Values.toLong(pk));
		return raw == null ? null : read(type, raw, null);
	}

	/** The records of an entity by id: its table's, or for a view of an entry, that entry's rows with their bill's id. */
	@SuppressWarnings("unchecked")
	private static Map<Long, Map<String, Object>> records(String entity, MainEntityType type) {
		String entry = Meta.json(entity).getString("entry");
		if (entry == null) {
			return table(type.getTable());
		}
		MainEntityType billType = Meta.type(type.getTable());
		String rowTable = billType.getAllEntities().get(entry).getTable();
		Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Map<String, Object> bill : table(billType.getTable()).values()) {
			for (Map<String, Object> row : (List<Map<String, Object>>) bill.getOrDefault(rowTable, List.of())) {
				Map<String, Object> raw = new HashMap<>(row);
				raw.put("billid", bill.get("id"));
				rows.put(Values.toLong(row.get("id")), raw);
			}
		}
		return rows;
	}

	/** The object a reference points to, or null when no such record is stored. */
	public static DynamicObject ref(String entity, Object pk) {
		return get(entity, pk);
	}

	@SuppressWarnings("unchecked")
	private static DynamicObject read(EntityType type, Map<String, Object> raw, DynamicObject parent) {
		DynamicObject obj = new DynamicObject(type);
		obj.setParent(parent);
		for (IDataEntityProperty p : type.getProperties()) {
			String name = p.getName();
			if (p instanceof EntryProp) {
				EntityType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
				List<Map<String, Object>> rawRows = (List<Map<String, Object>>) raw.get(rowType.getTable());
				if (rawRows != null) {
					for (Map<String, Object> rawRow : rawRows) {
						rows.add(read(rowType, rawRow, obj));
					}
				}
				obj.set(name, rows);
			} else if (raw.containsKey(name)) {
				obj.set(name, Values.copy(raw.get(name)));
			}
		}
		return obj;
	}

	/** Saves a main object: its id is given on first save. */
	public static synchronized void save(DynamicObject obj) {
		MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
		Map<Long, Map<String, Object>> table = table(type.getTable());
		long id = Values.toLong(obj.getPkValue());
		if (id == 0L) {
			id = newId();
			obj.setPkValue(id);
		}
		table.put(id, write(type, obj, table.get(id)));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> write(DynamicObjectType type, DynamicObject obj, Map<String, Object> old) {
		Map<String, Object> raw = old == null ? new HashMap<>() : new HashMap<>(old);
		for (IDataEntityProperty p : type.getProperties()) {
			String name = p.getName();
			if (p instanceof EntryProp) {
				EntityType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				Map<Long, Map<String, Object>> oldRows = new HashMap<>();
				List<Map<String, Object>> list = (List<Map<String, Object>>) raw.get(rowType.getTable());
				if (list != null) {
					list.forEach(r -> oldRows.put(Values.toLong(r.get("id")), r));
				}
				List<Map<String, Object>> rows = new ArrayList<>();
				int seq = 1;
				DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
				for (DynamicObject row : coll) {
					if (Values.toLong(row.getPkValue()) == 0L) {
						row.setPkValue(newId());
					}
					row.set("seq", seq++);
					rows.add(write(rowType, row, oldRows.get(Values.toLong(row.getPkValue()))));
				}
				if (list != null && !coll.getLeftOut().isEmpty()) {
					// The rows that a load with conditions left out stay, in their places.
					for (int i = 0; i < list.size(); i++) {
						if (coll.getLeftOut().contains(Values.toLong(list.get(i).get("id")))) {
							rows.add(Math.min(i, rows.size()), list.get(i));
						}
					}
					for (int i = 0; i < rows.size(); i++) {
						rows.get(i).put("seq", i + 1);
					}
				}
				raw.put(rowType.getTable(), rows);
			} else if (p instanceof BasedataProp) {
				Object v = obj.getRaw(name);
				raw.put(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			} else {
				raw.put(name, Values.copy(obj.get(name)));
			}
		}
		return raw;
	}

	/** A new object with the values and rows of the given one: no ids, no bill number, the default bill status. */
	public static synchronized DynamicObject copy(DynamicObject source) {
		EntityType type = (EntityType) source.getDynamicObjectType();
		Map<String, Object> raw = write(type, source, null);
		raw.remove("billno");
		raw.remove("billstatus");
		return read(type, withoutIds(raw), null);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> withoutIds(Map<String, Object> raw) {
		raw.remove("id");
		for (Object value : raw.values()) {
			if (value instanceof List) {
				((List<Map<String, Object>>) value).forEach(Store::withoutIds);
			}
		}
		return raw;
	}

	public static synchronized void delete(String entity, Object pk) {
		table(Meta.type(entity).getTable()).remove(Values.toLong(pk));
	}
}
