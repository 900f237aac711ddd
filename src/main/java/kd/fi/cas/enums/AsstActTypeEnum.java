/*
 * Kinds of counterparty (payee or payer type) of a bill; the value is the entity the counterparty reference points to.
 */
package kd.fi.cas.enums;

public enum AsstActTypeEnum {
    /** organisation */
    COMPANY("bos_org"),
    /** supplier */
    SUPPLIER("bd_supplier"),
    /** customer */
    CUSTOMER("bd_customer"),
    /** free-text counterparty, no reference */
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
