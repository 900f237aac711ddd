/*
 * Operations of a cash bill that write back to its source bills: the operation itself, and the
 * check run before it (the *VALIDATE constants).
 */
package kd.fi.cas.business.writeback.consts;

public enum WriteBackOperateEnum {
    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    DELETE("delete"),
    PAY("pay"),
    RECEIVE("receive"),
    CANCELRECEIVE("cancelreceive"),
    CHARGEBACK("chargeback"),
    SAVEVALIDATE("savevalidate"),
    SUBMITVALIDATE("submitvalidate"),
    AUDITVALIDATE("auditvalidate"),
    DELETEVALIDATE("deletevalidate"),
    PAYVALIDATE("payvalidate"),
    RECEIVEVALIDATE("receivevalidate"),
    CHARGEBACKVALIDATE("chargebackvalidate"),
    /** check before a payment bill is committed to the in-house bank */
    COMMITBEIFMVALIDATE("commitbeifmvalidate");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
