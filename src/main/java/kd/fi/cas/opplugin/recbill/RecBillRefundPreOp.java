/*
 * Prepares the receipt bill pre-refund operation. It loads the status, refund, receiving type,
 * source type and entry settled-amount fields, then registers RecBillRefundPreValidator to check
 * them.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.receivingbill.RecBillRefundPreValidator;

/**
 * @Description 收款单预退款
 *
 */
public class RecBillRefundPreOp extends AbstractOperationServicePlugIn {

	/**
	 * Both entry and entry.e_settledamt are requested, so the entry collection rows carry the
	 * settled amount for the validator.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("isrefund");
		fieldKeys.add("receivingtype");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("entry");
		fieldKeys.add("entry.e_settledamt");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 增加校验
		e.addValidator(new RecBillRefundPreValidator());
	}
}
