/*
 * Outcome of a call to the bank-enterprise service for one bill.
 */
package kd.fi.cas.business.ebservice.bean;

public enum EBResultStatusCode {
    /** the call succeeded */
    SUCCESS,
    /** the bank sent the bill back (rejected or failed): the bill is to be rolled back */
    ROLLBACK,
    /** the call failed */
    ERROR
}
