/*
 * Application caches of the treasury applications, one region per application and names, e.g.
 * get("cas", "intelrec", "claim") is the region "cas.intelrec.claim".
 */
package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public final class TmcAppCache {

    private TmcAppCache() {
    }

    public static IAppCache get(String appId, String... names) {
        return AppCache.get(names.length == 0 ? appId : appId + "." + String.join(".", names));
    }
}
