/*
 * Database routes the cash application's own SQL runs on.
 */
package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    /** the cash application's tables */
    public static final DBRoute cas = DBRoute.of("cas");
    /** the treasury applications' tables (bill links with drafts and trades) */
    public static final DBRoute TMC = DBRoute.of("tmc");

    private DBRouteConst() {
    }
}
