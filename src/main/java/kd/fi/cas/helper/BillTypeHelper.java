/*
 * Bill types (bos_billtype) of the cashier bills. An encrypted bill type (isencryption) is one
 * whose bills keep their entry amounts encrypted.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeHelper {

    private BillTypeHelper() {
    }

    /** Whether the bill type of the given id is an encrypted one; an unknown type is not. */
    public static boolean isEncrypt(String billTypeId) {
        if (billTypeId == null || !billTypeId.trim().matches("-?\\d+")) {
            return false;
        }
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(Long.valueOf(billTypeId.trim()), "bos_billtype");
        return billType != null && billType.getBoolean("isencryption");
    }
}
