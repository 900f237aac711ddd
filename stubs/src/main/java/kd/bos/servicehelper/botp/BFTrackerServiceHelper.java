/*
 * Stand-in for the host platform: reads bill links (see kd.bos.stub.service.BillLinks).
 */
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.service.BillLinks;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** The bills those bills of the entity were made from: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        BillLinks.sources(entity, billIds).forEach((source, ids) -> sources.put(source, new HashSet<>(ids)));
        return sources;
    }
}
