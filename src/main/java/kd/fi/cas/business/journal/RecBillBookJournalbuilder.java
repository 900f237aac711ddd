/*
 * Builds the journal entries of a receipt bill (cas_recbill): a debit of its bank account
 * (accountbank) or cash account (accountcash) by the received amount (actrecamt) on the receipt
 * date (payeedate), against the payer.
 */
package kd.fi.cas.business.journal;

public class RecBillBookJournalbuilder extends AbstractBookJournalBuilder {

    @Override
    protected boolean isReceipt() {
        return true;
    }
}
