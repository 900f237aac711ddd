/*
 * Only widens the set of fields loaded for the operation on payment bills. These include payer and
 * payee bank details, the settlement type and number, the change status and the entry's
 * e_transbillid. The transaction hook is empty, so the loaded fields are this plugin's whole
 * effect.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PayBillTransChangeOp extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The platform reads this list to decide which fields the operation loads into the data
        // entities.
        List<String> lst = e.getFieldKeys();
        lst.add("paymentchannel");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("payeracctbank");
        lst.add("payerbank");
        lst.add("usage");
        lst.add("payeracctcash");
        lst.add("institutioncode");
        lst.add("bizdate");
        lst.add("entry");
        lst.add("changestatus");
        // The "entry." prefix loads a field of the entry rows.
        lst.add("entry.e_transbillid");
        lst.add("recaccbankname");
        lst.add("usage");
        lst.add("payeebanknum");
        lst.add("payeebank");
        lst.add("payeebankname");
        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("recbanknumber");
        lst.add("recswiftcode");
        lst.add("recroutingnum");
        lst.add("recothercode");
        lst.add("recbankaddress");
        lst.add("recprovince");
        lst.add("recbanknumber");
        lst.add("institutioncode");
    }

    /**
     * Overridden with an empty body, so this hook does nothing for this operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    } 

}
