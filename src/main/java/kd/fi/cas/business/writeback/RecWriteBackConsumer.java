/*
 * Write-back of receipt bills when they are received or the receipt is cancelled: a received
 * bill's amount (actrecamt, per row e_actamt) goes to the source's written amount; a cancelled one
 * goes back to being held as locked.
 */
package kd.fi.cas.business.writeback;

public class RecWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    public String getHeaderAmountKey() {
        return "actrecamt";
    }
}
