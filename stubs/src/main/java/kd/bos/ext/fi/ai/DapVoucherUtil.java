/*
 * Stand-in for the host platform: voucher tracking, answered from the store's vouchers
 * ("gl_voucher" objects, each naming the bill it was built from by "sourcebilltype" and
 * "sourcebillid").
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DapVoucherUtil {

    private DapVoucherUtil() {
    }

    /** The ids of the vouchers built from those bills of that entity. */
    public static Set<Long> getBuildVch(Collection<?> billIds, String billType) {
        Set<Long> vouchers = new LinkedHashSet<>();
        QFilter filter = new QFilter("sourcebilltype", "=", billType).and("sourcebillid", "in", new ArrayList<>(billIds));
        for (DynamicObject voucher : Store.find("gl_voucher", filter)) {
            vouchers.add(DynamicObject.toLong(voucher.getPkValue()));
        }
        return vouchers;
    }
}
