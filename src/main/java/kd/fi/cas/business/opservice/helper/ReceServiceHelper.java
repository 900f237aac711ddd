/*
 * Receipt services. genPayBillBatch passes on what an agent receipt (isagent) collected for other
 * companies: for each real receiving company of its rows (realreccompany) other than the bill's
 * org, one payment bill of the agent org pays that company the amount of its rows. The payment
 * bill is saved (status saved), names the receipt as its source and is linked to it; a receipt
 * that already has its payment bill for a company gets no second one.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * Groups each agent receipt's rows by real receiving company, asks the database whether a payment
 * bill for that receipt and payee already exists, and has newPayBill build the missing ones. It
 * then saves them together and links each to the receipt. The existence check reads stored bills
 * only, so it sees bills from earlier runs, not those built in the same pass.
 */
public class ReceServiceHelper {

    private static final String PAY_BILL = "cas_paybill";

    private ReceServiceHelper() {
    }

    /** 生成付款单 */
    public static void genPayBillBatch(DynamicObject[] recBills) {
        for (DynamicObject recBill : recBills) {
            if (!recBill.getBoolean("isagent")) {
                continue;
            }
            long orgId = DynamicObjectHelper.getPk(recBill, "org");
            // LinkedHashMap keeps companies in the order their rows first appear, so bills are
            // built and saved in that order; rows of companies B, A, B give one bill for B with
            // two rows, then one for A.
            Map<Long, List<DynamicObject>> rowsByCompany = new LinkedHashMap<>();
            for (DynamicObject row : recBill.getDynamicObjectCollection("entry")) {
                long companyId = DynamicObjectHelper.getPk(row, "realreccompany");
                // Rows with no company (id 0) or naming the agent org itself are skipped, as
                // nothing is passed on for them.
                if (companyId != 0L && companyId != orgId) {
                    rowsByCompany.computeIfAbsent(companyId, k -> new ArrayList<>()).add(row);
                }
            }
            List<DynamicObject> payBills = new ArrayList<>(rowsByCompany.size());
            for (Map.Entry<Long, List<DynamicObject>> company : rowsByCompany.entrySet()) {
                // The check is per company, so running again after rows for a new company were
                // added makes only that company's bill.
                if (QueryServiceHelper.exists(PAY_BILL, new QFilter[]{new QFilter("sourcebilltype", "=", recBill.getDataEntityType().getName()),
                        new QFilter("sourcebillid", "=", recBill.getLong("id")), new QFilter("payee", "=", company.getKey())})) {
                    continue;
                }
                payBills.add(newPayBill(recBill, company.getValue()));
            }
            if (!payBills.isEmpty()) {
                // Saving first gives the new bills their ids, which the relations below need.
                SaveServiceHelper.save(payBills.toArray(new DynamicObject[0]));
                for (DynamicObject payBill : payBills) {
                    CasBotpHelper.saveRelation(recBill.getDataEntityType().getName(), recBill.getLong("id"), PAY_BILL, payBill.getLong("id"));
                }
            }
        }
    }

    private static DynamicObject newPayBill(DynamicObject recBill, List<DynamicObject> rows) {
        // Every row in the list has the same company, so the first row's value serves for all.
        DynamicObject company = rows.get(0).getDynamicObject("realreccompany");
        // When the referenced org is loaded without its name, it is read in full from bos_org so
        // the payee name can be filled; if nothing is found, the partial object is kept.
        if (!company.containsProperty("name")) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(company.getPkValue(), "bos_org");
            company = stored == null ? company : stored;
        }
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject(PAY_BILL);
        payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        payBill.set("org", recBill.getDynamicObject("org"));
        payBill.set("currency", recBill.getDynamicObject("currency"));
        payBill.set("basecurrency", recBill.getDynamicObject("basecurrency"));
        payBill.set("exchangerate", recBill.getBigDecimal("exchangerate"));
        // The payment date is the receipt's received date, falling back to its business date when
        // that is empty.
        payBill.set("bizdate", recBill.getDate("payeedate") != null ? recBill.getDate("payeedate") : recBill.getDate("bizdate"));
        payBill.set("payeetype", AsstActTypeEnum.COMPANY.getValue());
        payBill.set("payee", company.getPkValue());
        payBill.set("payeename", CasHelper.getLocalValue(company, "name"));
        payBill.set("sourcebilltype", recBill.getDataEntityType().getName());
        payBill.set("sourcebillid", recBill.getLong("id"));
        payBill.set("sourcebillnumber", recBill.getString("billno"));
        DynamicObjectCollection payRows = payBill.getDynamicObjectCollection("entry");
        // The rows' e_actamt values are summed for the header; rows of 100 and 250 give payamount
        // and actpayamt of 350, and each row pays its own amount as both payable and actual.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            DynamicObject payRow = payRows.addNew();
            payRow.set("e_payableamt", row.getBigDecimal("e_actamt"));
            payRow.set("e_actamt", row.getBigDecimal("e_actamt"));
            total = total.add(row.getBigDecimal("e_actamt"));
        }
        payBill.set("payamount", total);
        payBill.set("actpayamt", total);
        return payBill;
    }
}
