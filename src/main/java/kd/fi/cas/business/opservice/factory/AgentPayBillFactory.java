/*
 * Operation services of agent pay bills (cas_agentpaybill). The save service checks that a bill
 * names its org and currency, and fills what follows from the entered rows: status saved for a
 * new bill, each row's local amount from the bill's rate and quotation (payquotation), the row
 * amounts' encrypted texts (Base64 on an encrypted bill, the plain text otherwise; an encrypted
 * bill's rows may carry their amount in e_encryptamount only) and the header's pay amount and
 * local amount as the rows' totals. The audit service accepts only submitted bills and stamps the
 * auditor and the audit date.
 */
package kd.fi.cas.business.opservice.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillFactory {

    private AgentPayBillFactory() {
    }

    public static IOpService getSaveService() {
        return new AgentPaySaveService();
    }

    public static IOpService getAuditService() {
        return new AgentPayAuditService();
    }

    private static class AgentPaySaveService implements IOpService {

        @Override
        public List<String> getSelector() {
            return new ArrayList<>(Arrays.asList("billno", "billstatus", "org", "currency", "basecurrency", "exchangerate",
                    "payquotation", "isencryption", "payamount", "localamt", "entry", "entry.e_amount", "entry.e_localamt",
                    "entry.e_encryptamount", "entry.e_encryptlocalamt"));
        }

        @Override
        public void validate(DynamicObject bill) {
            if (bill.getDynamicObject("org") == null || bill.getDynamicObject("currency") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：代发单须填写组织和币别。",
                        "AgentPayBillFactory_0", "fi-cas-business"), bill.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject bill) {
            if (EmptyUtil.isEmpty(bill.getString("billstatus"))) {
                bill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            boolean encrypted = bill.getBoolean("isencryption");
            int precision = QuotationHelper.precision(bill.getDynamicObject("basecurrency"));
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("payquotation");
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal localTotal = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                String encryptedAmt = row.getString("e_encryptamount");
                BigDecimal amount = encrypted && !EmptyUtil.isBlank(encryptedAmt)
                        ? AgentPayBillHelper.decodeAmount(encryptedAmt) : row.getBigDecimal("e_amount");
                BigDecimal localAmt = QuotationHelper.callToCurrency(amount, rate, quotation, precision);
                if (encrypted) {
                    row.set("e_encryptamount", AgentPayBillHelper.encodeAmount(amount));
                    row.set("e_encryptlocalamt", AgentPayBillHelper.encodeAmount(localAmt));
                } else {
                    row.set("e_localamt", localAmt);
                    row.set("e_encryptamount", amount.toPlainString());
                    row.set("e_encryptlocalamt", localAmt.toPlainString());
                }
                total = total.add(amount);
                localTotal = localTotal.add(localAmt);
            }
            bill.set("payamount", total);
            bill.set("localamt", localTotal);
        }
    }

    private static class AgentPayAuditService implements IOpService {

        @Override
        public List<String> getSelector() {
            return new ArrayList<>(Arrays.asList("billno", "billstatus", "auditor", "auditdate"));
        }

        @Override
        public void validate(DynamicObject bill) {
            if (!BillStatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：只有已提交的代发单才能审核。",
                        "AgentPayBillFactory_1", "fi-cas-business"), bill.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject bill) {
            bill.set("auditor", CasHelper.getCurrentUser());
            bill.set("auditdate", new Date());
        }
    }
}
