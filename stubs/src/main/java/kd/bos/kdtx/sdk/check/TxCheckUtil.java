/*
 * Stand-in for the host platform: tells which business ids a distributed transaction still holds
 * (kept in T_KDTX_BusinessLock from setBusinessInfo until every task of the session has run).
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class TxCheckUtil {

    private TxCheckUtil() {
    }

    /** The given ids that are held, in the given order. */
    public static List<String> getLocked(List<String> businessIds) {
        if (businessIds == null || businessIds.isEmpty()) {
            return new ArrayList<>();
        }
        String marks = String.join(",", Collections.nCopies(businessIds.size(), "?"));
        Set<String> held = DB.query(DBRoute.basedata,
                "select FBusinessID from T_KDTX_BusinessLock where FBusinessID in (" + marks + ")",
                businessIds.toArray(), rs -> {
                    Set<String> ids = new HashSet<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        List<String> locked = new ArrayList<>();
        for (String id : businessIds) {
            if (held.contains(id) && !locked.contains(id)) {
                locked.add(id);
            }
        }
        return locked;
    }
}
