/*
 * Locks data records by key for one entity and operation through MutexServiceHelper, sorting each
 * requested key into the caller's success or failure set; releasing frees the given keys.
 */
package kd.fi.cas.mutex.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.fi.cas.helper.MutexServiceHelper;

public class DataLocker {

    public void batchLock(Collection<String> keys, Collection<String> successKeys, Collection<String> failedKeys,
                          String entity, String operation) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(new ArrayList<>(keys), entity, operation);
        for (String key : keys) {
            if (Boolean.TRUE.equals(result.get(key))) {
                successKeys.add(key);
            } else {
                failedKeys.add(key);
            }
        }
    }

    public void batchRelease(Collection<String> keys, String entity, String operation) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(new ArrayList<>(keys), entity, operation);
    }
}
