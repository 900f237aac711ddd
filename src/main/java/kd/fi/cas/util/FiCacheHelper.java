/*
 * Access to the shared (distributed) caches of the finance applications.
 */
package kd.fi.cas.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public final class FiCacheHelper {

    private FiCacheHelper() {
    }

    /** The shared cache of that region. */
    public static DistributeSessionlessCache getSessionlessCacheInstance(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }
}
