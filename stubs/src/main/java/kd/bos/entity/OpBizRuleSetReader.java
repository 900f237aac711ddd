/*
 * Stand-in for the host platform: reads the operation business-rule settings (bos_opbizruleset)
 * that meet the filters, from the store.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class OpBizRuleSetReader {

    private OpBizRuleSetReader() {
    }

    public static List<DynamicObject> load(QFilter[] filters) {
        return Store.find("bos_opbizruleset", filters);
    }
}
