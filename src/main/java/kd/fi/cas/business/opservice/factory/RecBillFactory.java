/*
 * Operation services of receipt bills (cas_recbill). The save service checks that a bill names
 * its org and currency, and fills what follows from the entered values: status saved for a new
 * bill, the local amounts of the bill and its rows from the rate and quotation. The receive
 * service names the fields the confirmation of receipt reads and keeps the operation parameters;
 * it accepts only audited bills and marks a bill received.
 */
package kd.fi.cas.business.opservice.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;

/**
 * Holds no state of its own; each getter below builds a new service, so the parameters one service
 * keeps from prepare are never shared with another caller's service.
 */
public class RecBillFactory {

    private RecBillFactory() {
    }

    public static IOpService getSaveService() {
        return new RecBillSaveService();
    }

    public static IOpService getRecService() {
        return new RecBillRecService();
    }

    /**
     * Base of both services, sharing the handling of the operation parameters passed to prepare.
     */
    private abstract static class RecBillService implements IOpService {

        /**
         * Starts as an empty ParamMap, so a service that is never prepared still has a non-null
         * map to read.
         */
        protected ParamMap param = new ParamMap();

        @Override
        public void prepare(DynamicObject[] bills, ParamMap param) {
            // A null param is replaced by an empty map, keeping the field non-null; the bills
            // array is not read here.
            this.param = param == null ? new ParamMap() : param;
        }
    }

    private static class RecBillSaveService extends RecBillService {

        @Override
        public List<String> getSelector() {
            // The fields process reads must be listed here: the header amount and rate fields plus
            // each row's e_actamt and e_localamt.
            return new ArrayList<>(Arrays.asList("billno", "billstatus", "org", "currency", "basecurrency", "exchangerate",
                    "quotation", "actrecamt", "localamt", "entry", "entry.e_actamt", "entry.e_localamt"));
        }

        @Override
        public void validate(DynamicObject bill) {
            // Both org and currency are required, and the bill number leads the message so a batch
            // error names the failing bill.
            if (bill.getDynamicObject("org") == null || bill.getDynamicObject("currency") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：收款单须填写组织和币别。",
                        "RecBillFactory_0", "fi-cas-business"), bill.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject bill) {
            // Only a blank status becomes saved, so saving a bill again keeps the status it
            // already has.
            if (EmptyUtil.isEmpty(bill.getString("billstatus"))) {
                bill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            // Local amounts are rounded to the base currency's precision, not the bill currency's.
            int precision = QuotationHelper.precision(bill.getDynamicObject("basecurrency"));
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("quotation");
            // The header's local amount comes from actrecamt itself rather than from the sum of
            // the rows' local amounts, so each row and the header are converted separately.
            bill.set("localamt", QuotationHelper.callToCurrency(bill.getBigDecimal("actrecamt"), rate, quotation, precision));
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                row.set("e_localamt", QuotationHelper.callToCurrency(row.getBigDecimal("e_actamt"), rate, quotation, precision));
            }
        }
    }

    private static class RecBillRecService extends RecBillService {

        @Override
        public List<String> getSelector() {
            return new ArrayList<>(Arrays.asList("billno", "billstatus", "org", "currency", "receivingtype", "payeedate", "bizdate",
                    "auditdate", "acttradedate", "isagent", "accountbank", "accountcash", "draftbill",
                    "settletnumber", "cashier", "refunddetailid", "entry", "entry.e_corebilltype", "entry.e_corebillno",
                    "entry.e_corebillentryid", "entry.e_receivableamt", "entry.e_actamt", "entry.realreccompany"));
        }

        @Override
        public void validate(DynamicObject bill) {
            // Only the audited status passes, so a bill already marked received no longer has that
            // status and is rejected if received again.
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：只有已审核的收款单才能收款。",
                        "RecBillFactory_1", "fi-cas-business"), bill.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject bill) {
            bill.set("billstatus", BillStatusEnum.PAY.getValue());
        }
    }
}
