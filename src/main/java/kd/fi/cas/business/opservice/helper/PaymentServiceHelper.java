/*
 * Services of payment bill operations: the fields they read, the payment records of purchase
 * payments (cas_purpayrecord, linked by sourcebillid) removed when their payment bills go, and the
 * receipt bills (cas_recbill) of the payee organization made from paid bills paying an
 * organization of the group, through the conversion rule cas_paybill -> cas_recbill (when enabled).
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

public class PaymentServiceHelper {

    private static final List<String> FIELD_KEYS = Arrays.asList("billno", "billstatus", "org", "currency", "basecurrency",
            "sourcebilltype", "sourcebillid", "settletype", "settletnumber", "payeetype", "payee", "payeename", "payeebank",
            "payeeacctbank", "payeeaccformid", "recprovince", "reccity", "payeracctbank", "payeracctcash", "isdiffcur",
            "dpcurrency", "dpamt", "actpayamt", "localamt", "exchangerate", "payquotation", "dpexchangerate",
            "crosstrantype", "iscrosspay", "inneraccount", "entry.e_actamt", "entry.e_payableamt", "entry.e_localamt",
            "entry.e_dpamt", "entry.e_lockamt", "entry.e_settledamt", "entry.e_sourcebillid", "entry.e_sourcebillentryid",
            "entry.e_corebilltype", "entry.e_corebillid", "entry.e_corebillentryid");

    private PaymentServiceHelper() {
    }

    /** Adds the fields the payment services read. */
    public static void addFieldKeys(List<String> fieldKeys) {
        for (String key : FIELD_KEYS) {
            if (!fieldKeys.contains(key)) {
                fieldKeys.add(key);
            }
        }
    }

    /** 删除采购付款记录 of the payment bills. */
    public static void delPurPay(Object[] payBillIds) {
        List<Long> ids = new ArrayList<>();
        for (Object id : payBillIds) {
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("cas_purpayrecord", new QFilter[]{new QFilter("sourcebillid", "in", ids)});
        }
    }

    /** 生成收款单：for paid bills paying an organization that have none yet. */
    public static void genReceivingBill(DynamicObject[] payBills) {
        if (payBills == null || payBills.length == 0 || !QueryServiceHelper.exists("botp_crlist", new QFilter[]{
                new QFilter("sourceentitynumber", "=", "cas_paybill"), new QFilter("targetentitynumber", "=", "cas_recbill"),
                new QFilter("enabled", "=", "1")})) {
            return;
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject bill : payBills) {
            if (AsstActTypeEnum.COMPANY.getValue().equals(bill.getString("payeetype")) && bill.getLong("payee") != 0L
                    && BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))
                    && !QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("sourcebilltype", "=", "cas_paybill"),
                    new QFilter("sourcebillid", "=", bill.getLong("id"))})) {
                sources.add(bill);
            }
        }
        if (sources.isEmpty()) {
            return;
        }
        DynamicObject[] recBills = CasBotpHelper.pushs(sources.toArray(new DynamicObject[0]), "cas_recbill");
        if (recBills.length > 0) {
            SaveServiceHelper.save(recBills);
        }
    }
}
