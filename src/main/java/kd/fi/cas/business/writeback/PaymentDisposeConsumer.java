/*
 * Write-back of payment bills when they are disposed of: paid, deleted, charged back or sent back.
 * A paid bill's amount goes to the source's written amount; a deleted or charged-back bill releases
 * what it held on its source bills.
 */
package kd.fi.cas.business.writeback;

public class PaymentDisposeConsumer extends AbstractWriteBackConsumer {
}
