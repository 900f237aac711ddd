/*
 * Payment channel (paymentchannel) of a bill, with its display name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PaymentChannelEnum {
    /** bank-enterprise interface */
    BEI("bei", "银企互联"),
    /** bank counter */
    COUNTER("counter", "柜台"),
    /** online bank */
    ONLINEBANK("onlinebank", "网银");

    private final String value;
    private final String name;

    PaymentChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of a channel value; an unknown value is shown as it is. */
    public static String getName(String value) {
        for (PaymentChannelEnum channel : values()) {
            if (channel.value.equals(value)) {
                return ResManager.loadKDString(channel.name, "PaymentChannelEnum_" + channel.name(), "fi-cas-common");
            }
        }
        return value;
    }
}
