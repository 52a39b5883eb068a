// Stand-in for the host platform's DB: raw SQL. The stand-in keeps its data in memory and has no database, so a raw
// query fails with a business error.
package kd.bos.db;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DB {
	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
		throw new KDBizException(String.format(ResManager.loadKDString("没有数据库，无法执行SQL：%s", "DB_0", "scm-stub"), sql));
	}
}
