/*
 * Kind of change recorded in the balance model log.
 */
package kd.fi.cas.business.balancemodel.log.enums;

public enum OperateType {
    /** balances added */
    ADD
}
