/*
 * Write-back of receipt bills when they are saved or submitted: the bill's amount (actrecamt, per
 * row e_actamt) is held on its source bills as locked until the bill is received.
 */
package kd.fi.cas.business.writeback;

public class RecBillSaveOrSubmitWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    public String getHeaderAmountKey() {
        return "actrecamt";
    }
}
