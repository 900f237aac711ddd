/*
 * Stand-in for the host platform: the general ledger's voucher operations on the store's vouchers
 * (gl_voucher: sourcebilltype, sourcebillid, org, booktype, period, isreverse / hasreverse "0" or
 * "1", sourcebill = the voucher a reversal reverses, createtime) and their tracking rows
 * (ai_daptracker: billtype, sourcebillid, voucherid). "generatevoucher" (and "hotbillgeneratevoucher",
 * for a red bill) builds one voucher from each bill and marks the bill isvoucher; "voucheragainst"
 * on gl_voucher builds the reversal of each voucher and marks the voucher reversed.
 */
package kd.bos.stub.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class GlVoucherService {

    private static final String VOUCHER = "gl_voucher";

    public static void generate(String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject voucher = Store.newObject(VOUCHER);
            voucher.set("sourcebilltype", entity);
            voucher.set("sourcebillid", bill.getPkValue());
            voucher.set("org", bill.get("org"));
            voucher.set("isreverse", "0");
            voucher.set("hasreverse", "0");
            voucher.set("createtime", new Date());
            Store.save(voucher);
            DynamicObject tracker = Store.newObject("ai_daptracker");
            tracker.set("billtype", entityObject(entity));
            tracker.set("sourcebillid", bill.getPkValue());
            tracker.set("voucherid", voucher.getPkValue());
            Store.save(tracker);
            DynamicObject stored = Store.get(entity, bill.getPkValue());
            if (stored != null) {
                stored.set("isvoucher", true);
                Store.save(stored);
            }
        }
    }

    public static void against(DynamicObject[] vouchers) {
        for (DynamicObject given : vouchers) {
            DynamicObject voucher = Store.get(VOUCHER, given.getPkValue());
            if (voucher == null || "1".equals(voucher.getString("hasreverse"))) {
                continue;
            }
            DynamicObject reversal = Store.copy(voucher);
            reversal.set("id", 0L);
            reversal.set("isreverse", "1");
            reversal.set("hasreverse", "0");
            reversal.set("sourcebill", voucher.getPkValue());
            reversal.set("createtime", new Date());
            voucher.set("hasreverse", "1");
            Store.save(reversal, voucher);
        }
    }

    /** The entity object (bos_entityobject) of that number, or a reference holding the number as id. */
    private static DynamicObject entityObject(String entity) {
        return Store.find("bos_entityobject", new QFilter("number", "=", entity)).stream().findFirst().orElseGet(() -> {
            DynamicObject ref = Store.newObject("bos_entityobject");
            ref.set("id", entity);
            ref.set("number", entity);
            return ref;
        });
    }
}
