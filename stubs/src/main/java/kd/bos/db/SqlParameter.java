// Stand-in for the host platform's SqlParameter: a named SQL parameter with its java.sql.Types code and value.
package kd.bos.db;

public class SqlParameter {
	private final Object value;

	public SqlParameter(String name, int dbType, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
