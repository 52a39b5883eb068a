// Stand-in for the host platform's DBRoute: names a database route.
package kd.bos.db;

public class DBRoute {
	private DBRoute() {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute();
	}
}
