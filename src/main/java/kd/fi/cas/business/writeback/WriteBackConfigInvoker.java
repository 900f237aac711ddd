package kd.fi.cas.business.writeback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local (in-process) cache of write-back configurations, keyed "source;target" by the source and
 * target entity numbers. WriteBackServiceImpl reads the configurations from the store on each use
 * and puts nothing here, so a refresh only drops keys that nothing has filled.
 */
public class WriteBackConfigInvoker {

    private static final Map<String, Object> LOCAL_CACHE = new ConcurrentHashMap<>();

    /** Drops the cached configurations of the given keys, so that they are read again. */
    public static void refreshCache(Set<String> keys) {
        for (String key : keys) {
            LOCAL_CACHE.remove(key);
        }
    }
}
