/*
 * Source bill types of a payment-information change bill (sourcetype), with their display names.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill", "付款单"),
    AGENTPAYBILL("cas_agentpaybill", "代发单"),
    PAYAPPLYBILL("cas_payapplybill", "付款申请单");

    private final String value;
    private final String name;

    SourceBillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of a source bill type; an unknown type is shown as it is. */
    public static String getName(String value) {
        for (SourceBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, "SourceBillTypeEnum_" + type.name(), "fi-cas-common");
            }
        }
        return value;
    }
}
