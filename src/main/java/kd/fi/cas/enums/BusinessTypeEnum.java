/*
 * Business type (businesstype) of a receipt claim notice or claim bill, with its display name.
 * Imported bills may carry the display name instead of the value.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BusinessTypeEnum {
    REC("rec", "收款"),
    PAY("pay", "付款"),
    RECTICKET("recticket", "收票");

    private final String value;
    private final String name;

    BusinessTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "BusinessTypeEnum_" + name(), "fi-cas-common");
    }
}
