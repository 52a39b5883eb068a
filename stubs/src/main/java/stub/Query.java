// Part of the host stand-in: evaluates QFilters on stored records and builds the flat rows of a query.
// A path runs through references and entries ("materialentry.material.number"); the conditions on one entry hold
// together on one of its rows (or on the row that the query has fixed: one flat row per selected entry row), and a
// loaded object holds just the rows of those entries that meet them.
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** A filter value meaning the value of another field of the same row. */
	public static final class Field {
		private final String path;

		private Field(String path) {
			this.path = path;
		}
	}

	public static Field field(String path) {
		return new Field(path);
	}

	/** A filter value given as SQL. */
	public static final class Sql {
		private final String text;

		private Sql(String text) {
			this.text = text;
		}
	}

	public static Sql sql(String text) {
		return new Sql(text);
	}

	private static final Pattern SUBQUERY = Pattern.compile("select\\s+fid\\s+from\\s+(\\w+)\\s+where\\s+fbasedataid\\s*=\\s*(\\w+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The ids a SQL value stands for. The stand-in has no database: it answers the one shape the product writes,
	 * "select fid from <table> where fbasedataid = <id>" over the rows of a multi-select basedata field kept under
	 * that table: the ids of the records whose field holds that id.
	 */
	private static List<Object> ids(Sql sql) {
		Matcher m = SUBQUERY.matcher(sql.text);
		if (!m.find()) {
			throw new IllegalArgumentException(sql.text);
		}
		for (MainEntityType type : Meta.types()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getTable().equals(m.group(1))) {
					QFilter filter = new QFilter(p.getName() + ".fbasedataid", "=", m.group(2));
					List<Object> ids = new ArrayList<>();
					load(type.getName(), new QFilter[] { filter }, null).forEach(o -> ids.add(o.getPkValue()));
					return ids;
				}
			}
		}
		return List.of();
	}

	/** One main object with the entry rows fixed so far (a null row: the entry has none). */
	private static final class Ctx {
		final DynamicObject main;
		final Map<String, DynamicObject> fixed;

		Ctx(DynamicObject main, Map<String, DynamicObject> fixed) {
			this.main = main;
			this.fixed = fixed;
		}

		Ctx with(String entry, DynamicObject row) {
			Map<String, DynamicObject> map = new HashMap<>(fixed);
			map.put(entry, row);
			return new Ctx(main, map);
		}
	}

	/** An entry on the path whose row is not fixed. */
	private static final class Open {
		final String entry;
		final DynamicObjectCollection rows;

		Open(String entry, DynamicObjectCollection rows) {
			this.entry = entry;
			this.rows = rows;
		}
	}

	private static Object walk(Ctx ctx, String path) {
		if (path.trim().matches("-?\\d+")) {
			// A number stands for itself, as in the host's always-true filter "1 = 1".
			return Long.valueOf(path.trim());
		}
		DynamicObject cur = ctx.main;
		String prefix = "";
		String[] segs = path.trim().split("\\.");
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			IDataEntityProperty p = cur.getDynamicObjectType().getProperty(seg);
			String here = prefix.isEmpty() ? seg : prefix + "." + seg;
			if (p instanceof EntryProp) {
				if (!ctx.fixed.containsKey(here)) {
					return new Open(here, cur.getDynamicObjectCollection(seg));
				}
				cur = ctx.fixed.get(here);
				if (cur == null) {
					return null;
				}
				prefix = here;
				continue;
			}
			Object v = cur.get(seg);
			if (i == segs.length - 1) {
				// An empty reference reads as id 0, as the host's tables keep it.
				return v == null && p instanceof BasedataProp ? Long.valueOf(0L) : Values.plain(v);
			}
			if (!(v instanceof DynamicObject)) {
				return null;
			}
			cur = (DynamicObject) v;
			prefix = here;
		}
		return cur == ctx.main ? null : cur.getPkValue();
	}

	private static boolean test(QFilter[] filters, Ctx ctx) {
		return !passing(filters, ctx).isEmpty();
	}

	/** The contexts, one for each combination of rows of the entries that the filters name, that pass them all. */
	private static List<Ctx> passing(QFilter[] filters, Ctx ctx) {
		List<Ctx> expanded = List.of(ctx);
		if (filters != null) {
			List<String> paths = new ArrayList<>();
			for (QFilter f : filters) {
				if (f != null) {
					paths(f, paths);
				}
			}
			for (String path : paths) {
				expanded = expand(expanded, path);
			}
		}
		List<Ctx> result = new ArrayList<>();
		for (Ctx c : expanded) {
			if (testAll(filters, c)) {
				result.add(c);
			}
		}
		return result;
	}

	private static void paths(QFilter f, List<String> paths) {
		paths.add(f.getProperty());
		if (f.getValue() instanceof Field) {
			paths.add(((Field) f.getValue()).path);
		}
		f.getNests().forEach(nest -> paths((QFilter) nest[1], paths));
	}

	private static boolean testAll(QFilter[] filters, Ctx ctx) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !test(f, ctx)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean test(QFilter f, Ctx ctx) {
		boolean result = testOne(f, ctx);
		for (Object[] nest : f.getNests()) {
			result = "and".equals(nest[0]) ? result && test((QFilter) nest[1], ctx) : result || test((QFilter) nest[1], ctx);
		}
		return result;
	}

	private static boolean testOne(QFilter f, Ctx ctx) {
		Object left = walk(ctx, f.getProperty());
		Object right = f.getValue() instanceof Sql ? ids((Sql) f.getValue()) : f.getValue();
		if (right instanceof Enum) {
			// The database gets an enum object given as a filter value by its name, not by the value it stands for.
			right = ((Enum<?>) right).name();
		}
		if (right instanceof Field) {
			right = walk(ctx, ((Field) right).path);
		}
		// The entry rows on the filter's paths are fixed by now (see passing).
		return compare(left, f.getCP(), right);
	}

	private static Collection<?> many(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		if (v instanceof long[]) {
			return Arrays.stream((long[]) v).boxed().toList();
		}
		return List.of(v);
	}

	private static boolean compare(Object left, String cp, Object right) {
		switch (cp) {
			case "=":
				return Values.same(left, right);
			case "!=":
			case "<>":
				return !Values.same(left, right);
			case "in":
				return many(right).stream().anyMatch(r -> Values.same(left, r));
			case "not in":
				return many(right).stream().noneMatch(r -> Values.same(left, r));
			case "is null":
				return left == null || Values.string(left).trim().isEmpty();
			case "is not null":
				return !(left == null || Values.string(left).trim().isEmpty());
			case "like":
				String regex = Pattern.quote(String.valueOf(right)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(Values.string(left)).matches();
			case ">":
			case ">=":
			case "<":
			case "<=":
				if (left == null || right == null) {
					return false;
				}
				int c = Values.compare(left, right);
				return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
			default:
				throw new IllegalArgumentException("Unknown compare operator: " + cp);
		}
	}

	/** The stored objects of an entity that pass the filters, in the given order ("f1 desc,f2"). */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<Ctx> list = new ArrayList<>();
		for (DynamicObject obj : Store.all(entity)) {
			Ctx ctx = new Ctx(obj, new HashMap<>());
			List<Ctx> passing = passing(filters, ctx);
			if (!passing.isEmpty()) {
				keepRows(obj, passing);
				list.add(ctx);
			}
		}
		sort(list, orderBy);
		List<DynamicObject> result = new ArrayList<>(list.size());
		list.forEach(c -> result.add(c.main));
		return result;
	}

	/** Leaves in the entries that the filters name just the rows of the passing contexts; a save keeps the others. */
	private static void keepRows(DynamicObject obj, List<Ctx> passing) {
		Map<String, Set<DynamicObject>> kept = new TreeMap<>();
		for (Ctx ctx : passing) {
			ctx.fixed.forEach((entry, row) -> {
				Set<DynamicObject> rows = kept.computeIfAbsent(entry, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
				if (row != null) {
					rows.add(row);
				}
			});
		}
		// Outer entries come first, so an inner entry is narrowed in the rows kept of its outer one.
		kept.forEach((entry, rows) -> {
			int dot = entry.lastIndexOf('.');
			// An entry reached through a reference belongs to another object: it is not narrowed.
			Collection<DynamicObject> owners = dot < 0 ? List.of(obj) : kept.getOrDefault(entry.substring(0, dot), Set.of());
			for (DynamicObject owner : owners) {
				DynamicObjectCollection coll = owner.getDynamicObjectCollection(entry.substring(dot + 1));
				for (DynamicObject row : coll) {
					if (!rows.contains(row)) {
						coll.getLeftOut().add(Values.toLong(row.getPkValue()));
					}
				}
				coll.removeIf(row -> !rows.contains(row));
			}
		});
	}

	/** The flat rows of a query: one per main record, or per row of each selected entry. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		Map<String, String> columns = columns(selectFields);
		DynamicObjectType type = rowType(entity, columns.keySet());
		List<Ctx> contexts = new ArrayList<>();
		for (DynamicObject obj : Store.all(entity)) {
			List<Ctx> expanded = new ArrayList<>();
			expanded.add(new Ctx(obj, new HashMap<>()));
			for (String expr : columns.values()) {
				for (String path : expr.split("\\*")) {
					expanded = expand(expanded, path);
				}
			}
			for (Ctx ctx : expanded) {
				if (test(filters, ctx)) {
					contexts.add(ctx);
				}
			}
		}
		List<DynamicObject> rows = new ArrayList<>();
		Map<DynamicObject, Ctx> byRow = new HashMap<>();
		for (Ctx ctx : contexts) {
			DynamicObject row = new DynamicObject(type);
			columns.forEach((alias, expr) -> row.set(alias, value(ctx, expr)));
			rows.add(row);
			byRow.put(row, ctx);
		}
		sortRows(rows, orderBy, byRow);
		if (top >= 0 && rows.size() > top) {
			rows = rows.subList(0, top);
		}
		return new DynamicObjectCollection(type, null, rows);
	}

	private static List<Ctx> expand(List<Ctx> contexts, String path) {
		List<Ctx> result = new ArrayList<>();
		for (Ctx ctx : contexts) {
			Object v = walk(ctx, path);
			if (v instanceof Open) {
				Open open = (Open) v;
				List<Ctx> sub = new ArrayList<>();
				if (open.rows.isEmpty()) {
					sub.add(ctx.with(open.entry, null));
				}
				open.rows.forEach(row -> sub.add(ctx.with(open.entry, row)));
				result.addAll(expand(sub, path));
			} else {
				result.add(ctx);
			}
		}
		return result;
	}

	private static Object value(Ctx ctx, String expr) {
		if (!expr.contains("*")) {
			return walk(ctx, expr);
		}
		BigDecimal product = BigDecimal.ONE;
		for (String path : expr.split("\\*")) {
			BigDecimal d = Values.decimal(walk(ctx, path));
			product = product.multiply(d == null ? BigDecimal.ZERO : d);
		}
		return product;
	}

	/** alias -> expression, in select order; "expr alias", "expr as alias" or the expression itself. */
	public static Map<String, String> columns(String selectFields) {
		Map<String, String> columns = new LinkedHashMap<>();
		for (String item : selectFields.split(",")) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			columns.put(parts[parts.length - 1], parts[0]);
		}
		return columns;
	}

	/** A row type whose properties hold values as they are given. */
	public static DynamicObjectType rowType(String name, Collection<String> columns) {
		DynamicObjectType type = new DynamicObjectType(name);
		columns.forEach(c -> type.addProperty(new DynamicProperty(c, "raw")));
		return type;
	}

	private static void sort(List<Ctx> list, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		list.sort(comparator(orderBy, (ctx, field) -> {
			Object v = walk(ctx, field);
			if (v instanceof Open) {
				Open open = (Open) v;
				return open.rows.isEmpty() ? null : walk(ctx.with(open.entry, open.rows.get(0)), field);
			}
			return v;
		}));
	}

	/** Sorts flat rows by their columns ("f1 desc,f2"). */
	public static void sortRows(List<DynamicObject> rows, String orderBy) {
		sortRows(rows, orderBy, null);
	}

	private static void sortRows(List<DynamicObject> rows, String orderBy, Map<DynamicObject, Ctx> contexts) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		rows.sort(comparator(orderBy, (row, field) -> {
			if (row.getDynamicObjectType().getProperty(field) != null || contexts == null) {
				return row.get(field);
			}
			Object v = walk(contexts.get(row), field);
			return v instanceof Open ? null : v;
		}));
	}

	private static <T> Comparator<T> comparator(String orderBy, java.util.function.BiFunction<T, String, Object> key) {
		Comparator<T> result = (a, b) -> 0;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
			Comparator<T> c = (a, b) -> {
				Object x = key.apply(a, parts[0]);
				Object y = key.apply(b, parts[0]);
				if (x == null || y == null) {
					return x == null ? (y == null ? 0 : -1) : 1;
				}
				return Values.compare(x, y);
			};
			result = result.thenComparing(desc ? c.reversed() : c);
		}
		return result;
	}
}
