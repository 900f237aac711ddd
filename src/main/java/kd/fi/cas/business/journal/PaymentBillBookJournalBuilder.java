/*
 * Builds the journal entries of a payment bill (cas_paybill) for JournalServiceAdapter: a credit
 * of its payer bank account (payeracctbank) or cash account (payeracctcash) by the actual paid
 * amount (actpayamt) on the pay date (paydate), against the payee.
 */
package kd.fi.cas.business.journal;

public class PaymentBillBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    protected boolean isReceipt() {
        return false;
    }
}
