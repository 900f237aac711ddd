/*
 * Receipt bill helpers: reversing a received receipt with a red receipt, match amounts, the
 * expense (er_*) bills a receipt repays, journals, and the intermediate receipt of the internal
 * finance side.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillHepler {

    private static final String REC_BILL = "cas_recbill";
    private static final String REPAYMENT = "er_repaymentbill";

    private RecBillHepler() {
    }

    public static DynamicObject dealReverse(DynamicObject recBill, Date bizDate) {
        return dealReverse(recBill, bizDate, null);
    }

    /**
     * 红冲收款单：stores a red receipt, a copy of the received receipt with its amounts negated,
     * received on the given date (and with the given settlement type, when one is given), made from
     * the receipt and linked to it; the receipt is stored marked as reversed (HOTEDBILL), the red
     * receipt as the reversal (HOTBILL).
     *
     * @return the red receipt, or null when the receipt is not received
     */
    public static DynamicObject dealReverse(DynamicObject recBill, Date bizDate, DynamicObject settleType) {
        if (recBill == null || !BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            return null;
        }
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject(REC_BILL);
        copy(recBill, red);
        red.set("billno", recBill.getString("billno") + "-R");
        red.set("billstatus", BillStatusEnum.PAY.getValue());
        red.set("bizdate", bizDate);
        red.set("payeedate", bizDate);
        red.set("bookdate", bizDate);
        red.set("sourcebilltype", REC_BILL);
        red.set("sourcebillid", recBill.getLong("id"));
        red.set("isvoucher", false);
        red.set("bizfingerprint", "");
        red.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        recBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        if (settleType != null) {
            red.set("settletype", settleType);
        }
        SaveServiceHelper.save(new DynamicObject[]{red, recBill});
        CasBotpHelper.saveRelation(REC_BILL, recBill.getLong("id"), REC_BILL, red.getLong("id"));
        return red;
    }

    /** 清除业务指纹：a copy must not pass for the bill it was copied from. */
    public static void clearBizFingerPrint(DynamicObject recBill) {
        if (recBill != null) {
            recBill.set("bizfingerprint", "");
        }
    }

    /**
     * 处理匹配信息：a receipt from its own organization takes part in the other side's matching as
     * the org's cs1047 parameter says; an unmatched receipt starts with its whole amount unmatched.
     */
    public static void dealMatchInfo(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        long orgId = org == null ? 0L : org.getLong("id");
        boolean relate = AsstActTypeEnum.COMPANY.getValue().equals(recBill.getString("payertype")) && orgId != 0L && recBill.getLong("payer") == orgId
                && SystemParameterHelper.getParameterBoolean(orgId, "cs1047");
        recBill.set("relateotherflow", relate);
        if (recBill.getBigDecimal("matchamountrec").signum() == 0) {
            recBill.set("matchamountrec", BigDecimal.ZERO);
            recBill.set("unmatchamountrec", recBill.getBigDecimal("actrecamt"));
            if (EmptyUtil.isEmpty(recBill.getString("matchflag"))) {
                recBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            }
        }
        Map<String, Object> result = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, recBill.getBigDecimal("matchamountrec"),
                recBill.getBigDecimal("unmatchamountrec"), relate, recBill.getBigDecimal("matchamountpay"),
                recBill.getBigDecimal("unmatchamountpay"));
        AutoMatchHelper.initMatchAmount(recBill, result, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");
    }

    /** Receipts whose rows repay employee repayment bills but that were not made from one. */
    public static List<DynamicObject> getRecBillsNeedLinkErSource(DynamicObject[] recBills) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : recBills) {
            if (REPAYMENT.equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (REPAYMENT.equals(row.getString("e_corebilltype")) && row.getLong("e_corebillid") != 0L) {
                    result.add(bill);
                    break;
                }
            }
        }
        return result;
    }

    /** 是否需要记日记账：a settlement type that moves money (not one of the configured not-booked types). */
    public static boolean isNeedBook(DynamicObject recBill) {
        DynamicObject settleType = recBill.getDynamicObject("settletype");
        if (settleType == null) {
            return false;
        }
        java.util.Set<String> notBook = ExtendConfigHelper.getNotBookSettleTypeSet();
        return notBook == null || !notBook.contains(settleType.getString("settlementtype"));
    }

    /** 检查日记账：a bill booked in a bank or cash journal cannot go before its journal does. */
    public static void checkJournal(DynamicObject bill) {
        QFilter linked = new QFilter("sourcebilltype", "=", bill.getDataEntityType().getName()).and("sourcebillid", "=", bill.getLong("id"));
        if (QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{linked})
                || QueryServiceHelper.exists("cas_cashjournal", new QFilter[]{linked})) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据已登日记账，请先取消登账。", "RecBillHepler_0", "fi-cas-business"), bill.getString("billno")));
        }
    }

    /** 回写费用单据：the employee loan and repayment bills the receipts come from or repay. */
    public static void writeBackEr(Collection<DynamicObject> recBills, WriteBackOperateEnum op) {
        if (recBills == null || recBills.isEmpty()) {
            return;
        }
        AbstractWriteBackConsumer consumer = new RecWriteBackConsumer();
        WriteBackServiceImpl.getInstance().write(recBills, null, op, consumer, false);
        WriteBackServiceImpl.getInstance().write(recBills, null, op, consumer, true);
    }

    /**
     * 生成中间收款单：the internal finance side's receipt (ifm_recbill) of a received receipt, through
     * the enabled conversion rule, once.
     */
    public static void genIfmRecBill(DynamicObject recBill) {
        if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))
                || !QueryServiceHelper.exists("botp_crlist", new QFilter[]{new QFilter("sourceentitynumber", "=", REC_BILL),
                new QFilter("targetentitynumber", "=", "ifm_recbill"), new QFilter("enabled", "=", "1")})
                || QueryServiceHelper.exists("ifm_recbill", new QFilter[]{new QFilter("sourcebilltype", "=", REC_BILL),
                new QFilter("sourcebillid", "=", recBill.getLong("id"))})) {
            return;
        }
        DynamicObject[] ifmBills = CasBotpHelper.push(recBill, "ifm_recbill");
        if (ifmBills.length > 0) {
            SaveServiceHelper.save(ifmBills);
        }
    }

    /** Copies the values of the bill and its rows, rows without their ids, amounts negated. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : new ArrayList<>(from.getDataEntityType().getProperties())) {
            String name = property.getName();
            Object value = from.get(name);
            if ("id".equals(name) || value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else if (value instanceof BigDecimal && isAmount(name)) {
                to.set(name, ((BigDecimal) value).negate());
            } else {
                to.set(name, value);
            }
        }
    }

    private static boolean isAmount(String name) {
        return !name.contains("rate") && (name.endsWith("amt") || name.endsWith("amount") || name.endsWith("fee"));
    }
}
