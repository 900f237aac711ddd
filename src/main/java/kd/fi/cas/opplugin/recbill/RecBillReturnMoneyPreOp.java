/*
 * Prepares the receipt bill pre-return-money operation. It loads the status, refund, receiving
 * type and entry settled-amount fields that RecBillReturnMoneyPreValidator checks.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.receivingbill.RecBillReturnMoneyPreValidator;

/**
 * @Description 收款单预退回款
 *
 */
public class RecBillReturnMoneyPreOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("isrefund");
		fieldKeys.add("receivingtype");
		fieldKeys.add("entry");
		fieldKeys.add("entry.e_settledamt");
	}

	/**
	 * This operation does no work of its own in the transaction. The only check it adds is this
	 * validator.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 增加校验
		e.addValidator(new RecBillReturnMoneyPreValidator());
	}
}
