/*
 * Books general-ledger vouchers (gl_voucher) into the bank journal and takes such bookings back.
 * Booking a voucher makes one cas_bankjournal line for each voucher entry on a bank account
 * (entries.accountbank), keeping the voucher id in sourcebillid; its pending booking records
 * (cas_voucherbook, businesstype BOOK) are then done and removed. Cancelling deletes those journal
 * lines and the pending CANCELBOOK records. With consistency on, book and delete check the vouchers
 * again as validate does and leave out those that fail, so that no voucher is booked twice, nor a
 * reconciled booking taken back.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.RecDecInitHelper;

public class VoucherBookService {

    private static final String VOUCHER = "gl_voucher";

    private boolean consistency;

    public void setConsistency(boolean consistency) {
        this.consistency = consistency;
    }

    /**
     * Checks the vouchers for booking ("book") or for cancelling ("delete"); returns the message of
     * each voucher that fails, keyed by voucher id, each message led by the given prefix.
     */
    public Map<Long, String> validate(Long[] voucherIds, String type, String prefix) {
        Map<Long, String> errors = new HashMap<>(voucherIds.length);
        Set<Object> existing = new HashSet<>();
        Arrays.stream(BusinessDataServiceHelper.load(voucherIds, EntityMetadataCache.getDataEntityType(VOUCHER)))
                .forEach(v -> existing.add(v.getLong("id")));
        Set<Long> booked = new HashSet<>();
        Set<Long> checked = new HashSet<>();
        for (DynamicObject line : QueryServiceHelper.query("cas_bankjournal", "sourcebillid,ischeck", journalFilter(voucherIds))) {
            booked.add(line.getLong("sourcebillid"));
            if ("1".equals(line.getString("ischeck"))) {
                checked.add(line.getLong("sourcebillid"));
            }
        }
        for (Long id : voucherIds) {
            String msg = null;
            if (!existing.contains(id)) {
                msg = ResManager.loadKDString("凭证不存在。", "VoucherBookService_0", "fi-cas-business");
            } else if ("book".equals(type) && booked.contains(id)) {
                msg = ResManager.loadKDString("凭证已登银行日记账。", "VoucherBookService_1", "fi-cas-business");
            } else if ("delete".equals(type) && checked.contains(id)) {
                msg = ResManager.loadKDString("凭证的银行日记账已勾对。", "VoucherBookService_2", "fi-cas-business");
            }
            if (msg != null) {
                errors.put(id, (prefix == null ? "" : prefix) + msg);
            }
        }
        return errors;
    }

    /** Books the vouchers into the bank journal. */
    public void book(Long[] voucherIds) {
        voucherIds = passing(voucherIds, "book");
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds, EntityMetadataCache.getDataEntityType(VOUCHER));
        List<DynamicObject> journals = new ArrayList<>();
        Map<Long, DynamicObject> recEdcs = new HashMap<>();
        for (DynamicObject voucher : vouchers) {
            long orgId = DynamicObject.toLong(voucher.get("org"));
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                if (DynamicObject.toLong(entry.get("accountbank")) == 0L) {
                    continue;
                }
                DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
                journal.set("org", voucher.get("org"));
                journal.set("accountbank", entry.get("accountbank"));
                journal.set("currency", entry.get("currency"));
                journal.set("bookdate", voucher.getDate("bookeddate"));
                journal.set("bizdate", voucher.getDate("bookeddate"));
                journal.set("period", voucher.get("period"));
                journal.set("debitamount", entry.getBigDecimal("debitori"));
                journal.set("creditamount", entry.getBigDecimal("creditori"));
                journal.set("description", entry.getString("edescription"));
                // source "4": a journal line booked from a voucher
                journal.set("source", "4");
                journal.set("sourcebilltype", VOUCHER);
                journal.set("sourcebillid", voucher.getPkValue());
                journal.set("sourcebillnumber", voucher.getString("billno"));
                journal.set("ischeck", "0");
                journal.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId,
                        recEdcs.computeIfAbsent(orgId, BalanceAccHelper::balanceAcc), voucher.getDate("bookeddate")));
                journals.add(journal);
            }
        }
        if (!journals.isEmpty()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
        DeleteServiceHelper.delete("cas_voucherbook", new QFilter[]{new QFilter("sourcebillid", "in", Arrays.asList(voucherIds)),
                new QFilter("businesstype", "=", "BOOK")});
    }

    /** Takes the bookings of the vouchers back out of the bank journal. */
    public void delete(Long[] voucherIds) {
        voucherIds = passing(voucherIds, "delete");
        DeleteServiceHelper.delete("cas_bankjournal", journalFilter(voucherIds));
        DeleteServiceHelper.delete("cas_voucherbook", new QFilter[]{new QFilter("sourcebillid", "in", Arrays.asList(voucherIds)),
                new QFilter("businesstype", "=", "CANCELBOOK")});
    }

    private Long[] passing(Long[] voucherIds, String type) {
        if (!consistency) {
            return voucherIds;
        }
        Map<Long, String> errors = validate(voucherIds, type, "");
        return Arrays.stream(voucherIds).filter(id -> !errors.containsKey(id)).toArray(Long[]::new);
    }

    private static QFilter[] journalFilter(Long[] voucherIds) {
        return new QFilter[]{new QFilter("sourcebilltype", "=", VOUCHER), new QFilter("sourcebillid", "in", Arrays.asList(voucherIds))};
    }
}
