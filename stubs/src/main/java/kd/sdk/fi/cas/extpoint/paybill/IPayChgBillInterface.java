/*
 * Stand-in for the host platform SDK: extension point that may switch off the payee name/account
 * rule of a payment change bill.
 */
package kd.sdk.fi.cas.extpoint.paybill;

public interface IPayChgBillInterface {

    Boolean isClearValidForRecInfoExt();
}
