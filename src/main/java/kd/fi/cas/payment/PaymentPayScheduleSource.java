/*
 * Which payment bills go through fund scheduling (资金排程), i.e. become the source of payment
 * schedule bills (psd_schedulebill). Scheduling must be on for the bill's org (psd001); the bill
 * pays a positive amount by itself (no entrusting org); and it does not come from a schedule bill,
 * a bank transaction detail, an intelligent payment or a draft trade, which are paid already or
 * are paid on their own side.
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentPayScheduleSource {

    private static final PaymentPayScheduleSource INSTANCE = new PaymentPayScheduleSource();

    private static final Set<String> NOT_SCHEDULED_SOURCES = new HashSet<>(Arrays.asList("psd_schedulebill",
            "bei_transdetail_cas", "bei_transdetail", "bei_intelpay", "cdm_drafttradebill"));

    private PaymentPayScheduleSource() {
    }

    public static PaymentPayScheduleSource getInstance() {
        return INSTANCE;
    }

    /**
     * @param isOpenSchedule whether scheduling is on for the bill's org
     */
    public boolean isAddScheduleSource(DynamicObject payBill, Boolean isOpenSchedule) {
        return Boolean.TRUE.equals(isOpenSchedule)
                && payBill.get("entrustorg") == null
                && payBill.getBigDecimal("actpayamt").compareTo(BigDecimal.ZERO) > 0
                && !NOT_SCHEDULED_SOURCES.contains(payBill.getString("sourcebilltype"));
    }
}
