/*
 * Counterparty types of a claim that may not take part in settlement.
 */
package kd.fi.cas.enums;

public enum ClaimPaymentTypeEnum {
    /** organisation */
    ORG("bos_org"),
    /** free-text counterparty */
    OTHER("other");

    private final String value;

    ClaimPaymentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
