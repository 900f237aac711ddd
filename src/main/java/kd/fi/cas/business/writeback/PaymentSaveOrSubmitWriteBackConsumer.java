/*
 * Write-back of payment (and exchange) bills when they are saved or submitted: the bill's amount is
 * held on its source bills as locked until the bill is paid.
 */
package kd.fi.cas.business.writeback;

public class PaymentSaveOrSubmitWriteBackConsumer extends AbstractWriteBackConsumer {
}
