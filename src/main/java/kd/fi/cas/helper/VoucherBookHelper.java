/*
 * State of the general-ledger vouchers (gl_voucher) built from cashier bills (found through
 * DapVoucherUtil): a voucher still saved but not submitted (billstatus "A") means its bill's
 * voucher work (such as a reversal) is unfinished; a posted voucher has ispost on.
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherBookHelper {

    private static final String VOUCHER = "gl_voucher";
    private static final String SAVED = "A";

    private static boolean hasNotSubmitted(Object billId, String entity) {
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(billId), entity);
        return !vouchers.isEmpty() && QueryServiceHelper.exists(VOUCHER, new QFilter[]{
                new QFilter("id", "in", vouchers), new QFilter("billstatus", "=", SAVED)});
    }

    /** For each bill, whether a voucher built from it is not submitted yet. */
    public static Map<Object, Boolean> checkVoucherNotSubmit(Collection<Object> billIds, String entity) {
        Map<Object, Boolean> result = new HashMap<>();
        for (Object billId : billIds) {
            result.put(billId, hasNotSubmitted(billId, entity));
        }
        return result;
    }

    /** The bills among the given ones with a voucher not submitted yet. */
    public static Set<Long> batchCheckVoucherNotSubmit(Collection<Object> billIds, String entity) {
        Set<Long> result = new HashSet<>();
        for (Object billId : billIds) {
            if (hasNotSubmitted(billId, entity)) {
                result.add(DynamicObjectHelper.toId(billId));
            }
        }
        return result;
    }

    /** Whether the post check fails: some of the vouchers is not posted yet (so it cannot be reversed). */
    public static Boolean checkVoucherIsPost(Set<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return Boolean.FALSE;
        }
        for (DynamicObject voucher : QueryServiceHelper.query(VOUCHER, "id,ispost", new QFilter[]{new QFilter("id", "in", voucherIds)})) {
            if (!voucher.getBoolean("ispost")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
