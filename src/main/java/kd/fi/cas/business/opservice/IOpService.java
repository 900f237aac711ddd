/*
 * A bill operation service: the steps one operation (save, audit, receive, manual booking, ...)
 * runs on the bills of an entity. The operation plug-ins and CommonOpValidator call it: the fields
 * it needs (getSelector), a batch preparation with the operation parameters (prepare), the check
 * of one bill (validate, throwing KDBizException on a fault) and the work on the bills (process).
 * The factories of the bill types hand out the implementations.
 */
package kd.fi.cas.business.opservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.params.ParamMap;

public interface IOpService {

    /** Fields the service reads, to be loaded with the bills. */
    default List<String> getSelector() {
        return new ArrayList<>(0);
    }

    /** Prepares a batch: loads what the bills share and keeps the operation parameters. */
    default void prepare(DynamicObject[] bills, ParamMap param) {
    }

    /** Checks one bill; a fault is thrown as KDBizException. */
    void validate(DynamicObject bill);

    /** Does the operation's work on one bill. */
    void process(DynamicObject bill);

    /** Does the operation's work on each bill. */
    default void process(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            process(bill);
        }
    }
}
