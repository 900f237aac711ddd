/*
 * Clears the write-back configuration caches once a save or submit transaction ends. For each
 * configuration it builds a distributed-cache key "write_back_cache:<source>:<target>" and a local
 * key "<source>;<target>" from the source and target entity numbers. onPreparePropertys loads
 * those numbers. It then removes the distributed keys and passes the local keys to
 * WriteBackConfigInvoker.refreshCache.
 */
package kd.fi.cas.opplugin.writebackconfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.util.FiCacheHelper;

public class WriteBackConfigSaveSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourceentity.number");
        fieldKeys.add("targetentity.number");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs transactionArgs) {
        DynamicObject[] entities = transactionArgs.getDataEntities();
        // Capacity is sized so that the 0.75 load factor is not exceeded: 3 entities give 3/0.75+1
        // = 5.
        Set<String> redisKeys = new HashSet<>((int) (entities.length / 0.75 + 1));
        Set<String> localCacheKeys = new HashSet<>((int) (entities.length / 0.75 + 1));
        for (DynamicObject entity : entities) {
            String sourceEntity = entity.getString("sourceentity.number");
            String targetEntity = entity.getString("targetentity.number");
            // The sets collapse configurations with the same source/target pair into one key, so
            // each cache entry is cleared once.
            redisKeys.add("write_back_cache:" + sourceEntity + ":" + targetEntity);
            localCacheKeys.add(sourceEntity + ";" + targetEntity);
        }
        // The distributed keys are removed first, and then the local cache is refreshed.
        DistributeSessionlessCache redisCache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
        // 清理缓存
        redisCache.remove(redisKeys.toArray(new String[0]));
        WriteBackConfigInvoker.refreshCache(localCacheKeys);
    }
}
