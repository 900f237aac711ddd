/*
 * Registers only PaymentPayScheBackValidator for sending a payment bill's payment schedule back;
 * it adds no field loading and no transaction logic.
 */
package kd.fi.cas.opplugin.payment;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.cas.validator.paymentbill.PaymentPayScheBackValidator;

/**
 * 
 *         <p>
 *          付款单付款计划退单
 *         </p>
 * 
 */

public class PaymentPaySchBackOp extends AbstractOperationServicePlugIn {


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PaymentPayScheBackValidator());
	}

}
