/*
 * Rejects pay bills back to the audited state. Once PaymentBillBitBackValidator accepts them, each
 * bill loses its pay date and commit flag and stores the rejection flag and opinion taken from the
 * operation options. The bills are saved inside the transaction. After the transaction, the
 * bitback_notice operation runs on cas_paybill for the same ids.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.opplugin.helper.PaymentOpFiledRegister;
import kd.fi.cas.validator.paymentbill.PaymentBillBitBackValidator;

/**
 *	付款单驳回操作
 */
public class PaymentBillBitBackOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PaymentBillBitBackValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// The loaded field list comes from PaymentOpFiledRegister.getBitBack, so any field set
		// here must also be registered there.
		fieldKeys.addAll(PaymentOpFiledRegister.getBitBack());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Both option values are written unchanged to every bill in the batch.
		String isbitback = getOption().getVariableValue("isbitback");
		String bitbackopinion = getOption().getVariableValue("bitbackopinion");
		for (DynamicObject data : dataEntities) {
			data.set("billstatus",BillStatusEnum.AUDIT.getValue());
			// The pay date is cleared and iscommitbe is reset to "0" together with the status
			// change.
			data.set("paydate",null);
			data.set("iscommitbe","0");
			data.set("isrepulsed", isbitback);
			data.set("repulsedreason", bitbackopinion);
		}
		// The changed bills are saved explicitly within the operation transaction.
		SaveServiceHelper.save(dataEntities);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		List<Long> billIds = Arrays.stream(bills)
				.map(b -> b.getLong("id"))
				.collect(Collectors.toList());

		// The notice operation runs after the transaction with the same bill ids, as Long values,
		// and a fresh default option.
		OperateServiceHelper.execOperate("bitback_notice", "cas_paybill",billIds.toArray(), OperateOption.create());
	}
}
