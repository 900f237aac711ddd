/*
 * Supply-chain links of payment bills. The rows of a payment bill that pay a purchase (core bill
 * type pm_*, pur_* or scmc_*, with its id in e_corebillid) link that purchase bill to the payment
 * bill (BOTP), so the purchase side sees its payments; removing them drops those links.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasBotpHelper;

public class PaymentSaleServiceHelper {

    private static final String[] PURCHASE_PREFIXES = {"pm_", "pur_", "scmc_"};

    private PaymentSaleServiceHelper() {
    }

    /**
     * @param isAdd true links the purchase bills of the rows to the payment bills, false removes
     *              those links
     */
    public static void convertPur(DynamicObject[] payBills, boolean isAdd) {
        if (payBills == null) {
            return;
        }
        for (DynamicObject payBill : payBills) {
            long payBillId = payBill.getLong("id");
            String entity = payBill.getDataEntityType().getName();
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                String coreType = row.getString("e_corebilltype");
                long coreId = row.getLong("e_corebillid");
                if (coreId == 0L || !isPurchase(coreType)) {
                    continue;
                }
                if (isAdd) {
                    CasBotpHelper.saveRelation(coreType, coreId, entity, payBillId);
                } else {
                    CasBotpHelper.deleteRation(coreType, new Long[]{coreId}, payBillId);
                }
            }
        }
    }

    private static boolean isPurchase(String billType) {
        for (String prefix : PURCHASE_PREFIXES) {
            if (billType.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
