/*
 * Stand-in for the host platform: bill numbers kept in memory. A number is the entity name and a
 * running count per entity ("cas_balanceadjust-000001"), skipping numbers a stored bill of that
 * entity already has.
 */
package kd.bos.stub.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CodeRuleService implements ICodeRuleService {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        AtomicLong counter = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong());
        String number;
        do {
            number = String.format("%s-%06d", entity, counter.incrementAndGet());
        } while (!Store.find(entity, new QFilter("billno", "=", number)).isEmpty());
        return number;
    }
}
