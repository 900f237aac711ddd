/*
 * Starts payment of payment bills through the IFM channel. Five validators check each bill first;
 * the last one collects related bills into payTanBillList. Inside the operation transaction, every
 * bill is set to the in-progress status with the current user as cashier and saved. Then, for each
 * collected related bill whose sourcebillid matches one of the bills in this operation, a separate
 * enterprise compensation transaction is registered. Any failure in that registration is logged
 * and rethrown as a KDBizException, so the operation fails.
 */
package kd.fi.cas.opplugin.payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.IfmPayTanBillSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentPayPushIfmValidator;

/**
 * 
 *         <p>
 *        付款单发起付款
 *         </p>
 * 
 */

public class PaymentPayPushIfmOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(PaymentPayPushIfmOp.class);

	/**
	 * IfmPayTanBillSaveValidator fills this list through the reference it is given.
	 * beginOperationTransaction only reads it, so the validators must run first.
	 */
	private List<DynamicObject> payTanBillList=new ArrayList<>(10);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("org");
		fieldKeys.add("id");
		fieldKeys.add("billno");
		fieldKeys.add("payeename");
		fieldKeys.add("payeracctbank");
		fieldKeys.add("payeebanknum");
		fieldKeys.add("recprovince");
		fieldKeys.add("reccity");
		fieldKeys.add("reccountry");
		fieldKeys.add("recaccbankname");
		fieldKeys.add("iscrosspay");
		fieldKeys.add("iscommitbe");
		fieldKeys.add("bankpaystatus");
		fieldKeys.add("commitbetime");
		fieldKeys.add("cashier");
		fieldKeys.add("usage");
		fieldKeys.add("recbanknumber");
		fieldKeys.add("payeeacctbank");
		fieldKeys.add("isdiffcur");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("paymentidentify");
		fieldKeys.add("settletype");
		fieldKeys.add("inneraccount");
		fieldKeys.add("paymentchannel");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PaymentPayPushIfmValidator());
		e.addValidator(new PaymentBillIsFreezeValidator());
		e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.COMMITBEIFMVALIDATE));
		e.addValidator(new TxLockValidator());
		// This validator gets the list of validators registered so far and the shared list that it
		// fills.
		e.addValidator(new IfmPayTanBillSaveValidator(e.getValidators(),payTanBillList));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty batch returns before any status change or save.
		if (EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		for (DynamicObject payBill : dataEntities) {
			// The status and cashier are saved before any compensation transaction is registered.
			// A failure later in this method throws inside the same operation transaction.
			payBill.set("billstatus", BillStatusEnum.BEING.getValue());
			payBill.set("cashier", CasHelper.getCurrentUser());
		}
		SaveServiceHelper.save(dataEntities);
		try{
			if(EmptyUtil.isNoEmpty(payTanBillList)) {
				// Example: suppose the collected bills point to sourcebillid {1, 2, 5} and the
				// operation holds bills {1, 2, 3}. needPushIds becomes {1, 2}, so only the
				// collected bills pointing to 1 or 2 are registered.
				Set<Long> pushPayTanBillIdSet=payTanBillList.stream().map(o->o.getLong("sourcebillid")).collect(Collectors.toSet());
				Set<Long> payIds= Arrays.stream(dataEntities).map(o->o.getLong("id")).collect(Collectors.toSet());
				Set<Long> needPushIds=payIds.stream().filter(o->pushPayTanBillIdSet.contains(o)).collect(Collectors.toSet());
				if(EmptyUtil.isNoEmpty(needPushIds)){
					List<DynamicObject>payTanBillListEc=payTanBillList.stream().filter(o->needPushIds.contains(o.getLong("sourcebillid"))).collect(Collectors.toList());
					if(EmptyUtil.isNoEmpty(payTanBillListEc)) {
						casToPayTanBotpServiceEC(payTanBillListEc.toArray(new DynamicObject[0]));
					}
				}
			}
		}catch(Exception exception){
			logger.error(exception);
			throw new KDBizException(String.valueOf(exception));
		}

	}

	/**
	 * 逐张单据注册企业级补偿事务
	 *
	 * @param payTanBills
	 */
	private void casToPayTanBotpServiceEC(DynamicObject[] payTanBills) {
		// Each bill gets its own begin, business type, business info and register call. The bill
		// id is the business number, and the parameter carries a one-element array holding just
		// that bill.
		for (DynamicObject payTanBill : payTanBills) {
			// 开启全局事务
			ECGlobalSession.begin("cas_ToPayTanBotpServiceEC", DBRoute.of("cas"), true);
			// 业务类型参数
			ECGlobalSession.setBusinessType("cas_ToPayTanBotpServiceEC");
			// 业务编号参数
			ECGlobalSession.setBusinessInfo(Collections.singletonList(String.valueOf(payTanBill.getLong("id"))));
			CommonParam param = new CommonParam();
			param.put("bills", new DynamicObject[]{payTanBill});
			ECGlobalSession.register("fi", "cas", "CasToPayTanBotpServiceEC", param);
		}
	}
}
