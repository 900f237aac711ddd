/*
 * Decides whether a bank statement or bank journal line takes part in reconciliation ("isvalid"):
 * a line dated before the begin date of its org's reconciliation enable period belongs to the time
 * before reconciliation started and is not valid; every other line is.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RecDecInitHelper {

    /**
     * "1" when the line is valid, "0" when it is dated before the enable period of recEdc (the
     * org's cas_rec_edc record). Without an enable record or a date the line is valid.
     */
    public static String getValidByRecEdc(Long orgId, DynamicObject recEdc, Date bizDate) {
        if (recEdc == null || bizDate == null) {
            return "1";
        }
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        Date begin = recPeriod == null ? null : recPeriod.getDate("begindate");
        if (begin != null && bizDate.before(begin)) {
            return "0";
        }
        return "1";
    }
}
