/*
 * Write-back of agent pay bills (cas_agentpaybill) on save, submit and when paid: a bill linked to
 * its source by header (sourcebillid) carries its pay amount (payamount), a row linked to a source
 * row (the row's sourcebillid and sourceentryid) its amount (e_amount). A paid bill counts as
 * finished, a charged-back or void one as released, any other as holding its amount on the source
 * (see AbstractWriteBackConsumer).
 */
package kd.fi.cas.business.writeback;

public class AgentWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    public String getEntrySourceBillIdKey() {
        return "sourcebillid";
    }

    @Override
    public String getEntrySourceEntryIdKey() {
        return "sourceentryid";
    }

    @Override
    public String getEntryAmountKey() {
        return "e_amount";
    }

    @Override
    public String getHeaderAmountKey() {
        return "payamount";
    }
}
