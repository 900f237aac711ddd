/*
 * Status (acctstatus) of a bank account, with its display name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BankAcctStatusEnum {
    FREEZE("freeze", "已冻结"),
    CLOSED("closed", "已销户");

    private final String value;
    private final String name;

    BankAcctStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of a status value; a value of no known status is shown as it is. */
    public static String getName(String value) {
        for (BankAcctStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return ResManager.loadKDString(status.name, "BankAcctStatusEnum_" + status.name(), "fi-cas-common");
            }
        }
        return value;
    }
}
