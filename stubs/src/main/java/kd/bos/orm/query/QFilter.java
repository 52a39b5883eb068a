// Stand-in for the host platform's QFilter: property, compare operator and value, with and/or filters nested in
// place. stub.Query evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import stub.Query;

public class QFilter implements Serializable {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/** A filter whose value is given as SQL (see stub.Query.sql for what the stand-in evaluates). */
	public static QFilter sqlExpress(String property, String cp, String sql) {
		return new QFilter(property, cp, Query.sql(sql));
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The filters joined to this one, each as {"and"|"or", QFilter}, in the order they were joined. */
	public List<Object[]> getNests() {
		return nests;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
