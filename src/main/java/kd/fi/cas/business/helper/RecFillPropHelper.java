/*
 * Fills the payer's bank of receipt bills. fillPayerBankByAcct takes the bank (payerbank) and the
 * account number (payeracctbanknum) from the payer's bank account (payeracctbank, of the entity in
 * payeraccformid, bd_accountbanks when not set) where the bill has none; fillPayerBankData then
 * fills the empty payer bank name (payerbankname) from that bank (bd_bebank).
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecFillPropHelper {

    private RecFillPropHelper() {
    }

    /** 根据账户回填付款方银行 */
    public static void fillPayerBankByAcct(DynamicObject[] recBills) {
        for (DynamicObject bill : recBills) {
            long acctId = DynamicObjectHelper.getPk(bill, "payeracctbank");
            if (acctId == 0L || (bill.get("payerbank") != null && EmptyUtil.isNoEmpty(bill.getString("payeracctbanknum")))) {
                continue;
            }
            String entity = EmptyUtil.isEmpty(bill.getString("payeraccformid")) ? "bd_accountbanks" : bill.getString("payeraccformid");
            DynamicObject account = BusinessDataServiceHelper.loadSingle(acctId, entity);
            if (account == null) {
                continue;
            }
            if (bill.get("payerbank") == null && account.getDynamicObject("bank") != null) {
                bill.set("payerbank", account.getDynamicObject("bank"));
            }
            if (EmptyUtil.isEmpty(bill.getString("payeracctbanknum"))) {
                bill.set("payeracctbanknum", account.getString("bankaccountnumber"));
            }
        }
    }

    /** 回填付款方银行信息 */
    public static void fillPayerBankData(DynamicObject[] recBills) {
        Map<Long, DynamicObject> banks = new HashMap<>();
        for (DynamicObject bill : recBills) {
            long bankId = DynamicObjectHelper.getPk(bill, "payerbank");
            if (bankId == 0L || EmptyUtil.isNoEmpty(bill.getString("payerbankname"))) {
                continue;
            }
            DynamicObject bank = banks.computeIfAbsent(bankId, id -> BusinessDataServiceHelper.loadSingle(id, "bd_bebank", "id,name"));
            if (bank != null) {
                bill.set("payerbankname", CasHelper.getLocalValue(bank, "name"));
            }
        }
    }
}
