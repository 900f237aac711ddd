/*
 * Stand-in for the host platform: the route (database) a statement runs on. Every route leads to
 * the one in-memory database.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
