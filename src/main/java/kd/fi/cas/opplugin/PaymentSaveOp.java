/*
 * Saves payment bills and fills in their derived values within the save operation.
 * onPreparePropertys lists the fields to load and onAddValidators registers the checks.
 * beforeExecuteOperationTransaction gathers per-batch state into the instance fields: org ids,
 * each org's cs1047 parameter, bills grouped by source type, each org's exchange-rate table and
 * the option variables. beginOperationTransaction must run after it because it reads that state.
 * For each bill it applies matching-rule data to bills from bank transaction or
 * intelligent-payment sources, then derives amounts, settlement and match status, and queues
 * write-backs to source bills. afterExecuteOperationTransaction handles same-name transfers and
 * can audit the bills and run "pay" on them.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.PayAccountCashValidator;
import kd.fi.cas.validator.pay.PayBillCommonValidator;
import kd.fi.cas.validator.pay.PayBillExcessValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveNewValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class PaymentSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Used where a failure is logged and swallowed so the save still goes on: dimension transfer
	 * and same-name transfer handling.
	 */
	private static Log logger = LogFactory.getLog(PaymentSaveOp.class);
	private static String CONST_API = "api";
	/**
	 * Sums the actual amount and the local amount over all stored entries of one bill id, giving a
	 * single row. setValueIfPushAndSave reads it as its starting totals when entry rows are being
	 * appended.
	 */
	private static final String queryDateSql =  "select sum(a.FActAmount)　amount　, sum(a.FLocalAmount) locamount　from  T_CAS_PaymentBillEntry a  where  a.fid = ? ";
	/**
	 * Option variable that marks entry rows as appended to an already stored bill. When it is
	 * "true" and the bill has an id, the stored entry totals are added to the in-memory ones.
	 */
	private static final String BOS_SAVE_APPEND_ENTRY_ROWS = "bos_save_appendentryrows";
	/**
	 * 组织Id集合
	 */
	private Set<Long> orgIds = new HashSet<>(0);
	/**
	 * 来源单据map
	 */
	private Map<String,List<DynamicObject>> srcBillMap = new HashMap<>(0);
	/**
	 * 组织与1047参数映射
	 */
	private Map<String,Object> orgCS1047Map = new HashMap<>(0);
	/**
	 * 组织与牌价表的映射
	 */
	private Map<Long,DynamicObject> orgTableMap = new HashMap<>(0);


	/**
	 * 操作参数容器
	 */
	private ParamMap opParam = new ParamMap();
	/**
	 * Fields read by the later phases and helpers are listed so they are loaded into the entities
	 * the operation receives. A new field read downstream should be added here too. Keys listed
	 * more than once have no further effect on the list's use.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("currency.amtprecision");
		lst.add("sourcetype");
		lst.add("billno");
		lst.add("sourcebillnumber");
		lst.add("sourcebillid");
		lst.add("e_sourcebillid");
		lst.add("e_sourcebillentryid");
		lst.add("e_actamt");
		lst.add("draftbill");
		lst.add("actpayamt");
		lst.add("org");
		lst.add("expectdate");
		lst.add("paymentchannel");
		lst.add("payee");//往来单位标识
		lst.add("payeename");
		lst.add("entrustorg");
		lst.add("payeetype");
		lst.add("paymenttype");
		lst.add("itempayee");
		lst.add("itempayeetype");
		lst.add("ispersonpay");
		lst.add("payeebanknum");
		lst.add("payeeformid");
		lst.add("payeebanknum");
		lst.add("payeeacctbank");
		lst.add("e_lockAmt");
		lst.add("e_unlockAmt");
		lst.add("e_unsettledamt");
		lst.add("e_settledamt");
		lst.add("payeeaccformid");
		lst.add("basecurrency");
		lst.add("exratedate");
		lst.add("e_payablelocamt");
		lst.add("e_discountlocamt");
		lst.add("e_discountamt");
		lst.add("e_localamt");
		lst.add("localamt");
		lst.add("iscrosspay");
		lst.add("dpamt");
		lst.add("billno");
		lst.add("description");
		lst.add("isheadpush");
		lst.add("sourcebilltype");
		lst.add("sourcebillid");
		lst.add("sourceentry");
		lst.add("entry");
		lst.add("billtype");
		lst.add("isdiffcur");
		lst.add("payeracctcash");//付款资金账户
		lst.add("payeracctbank");
		lst.add("openorg");
		lst.add("dpcurrency");//预付币别
		lst.add("fee");
		lst.add("totalpayamt");
		lst.add("e_unsettledlocalamt");
		lst.add("exchangerate");
		lst.add("payquotation");
		lst.add("dppayquotation");
		lst.add("agreedquotation");
		lst.add("basecurrency");
		lst.add("currency");
		lst.add("settletype");
		// Joining with "." gives the path "settletype.settlementtype", which loads a property of
		// the referenced settlement type rather than a field of the bill.
		lst.add(String.join(".", "settletype", "settlementtype"));
		lst.add("settletnumber");
		lst.add("singlestream");
		lst.add("feecurrency");
		lst.add("feeactbank");
		lst.add("settlestatus");
		lst.add("unsettleamount");
		lst.add("unsettleamountbase");
		lst.add("settleamount");
		lst.add("settleamountbase");
		lst.add("e_settledlocalamt");
		lst.add("relateotherflow");
		lst.add("org");
		lst.add("matchamountrec");
		lst.add("unmatchamountrec");
		lst.add("matchamountpay");
		lst.add("unmatchamountpay");
		lst.add("paymentidentify");
		lst.add("matchflag");
		lst.add("entry");
		lst.add("entry.e_sourcebillid");
		lst.add("sourcebilltype");
		lst.add("bankcheckentity.ebankcheckflag");
		lst.add("entrance");
		lst.add("multipaymenttype");
		lst.add("entry.e_paymenttype");
		lst.add("uniformsocialcreditcode");
		lst.add("totalrefundedamt");
		lst.add("totalremainrefundamt");
		lst.add("localrefundedamt");//已退款金额
		lst.add("localremainrefundamt");
		lst.add("payquotation");
		lst.add("exchangerate");
		lst.add("payerbank");
		lst.add("payeebank");
		lst.add("entry.e_payableamt");
		lst.add("entry.e_refundamt");
		lst.add("entry.e_remainrefundamt");
		lst.add("entry.e_dpamt");
		lst.add("agreedrate");
		lst.add("payeeacctcash");
		lst.add("payeebankname");
		lst.add("recprovince");
		lst.add("reccity");
		lst.add("auditparam");
		lst.add("iscrosspay");//跨境付款
		lst.add("payeetype");//收款方类型
		lst.add("isfromwriteoff");  //是否线下核销
		lst.add("businesstype");   //业务类型
		lst.add("bookdate");  //记账日期
		lst.add("tradecode");  //交易编码
		lst.add("payeeenname");// 收款人英文名称
		lst.add("crosstrantype");// 跨境交易类型
		lst.add("supplierBankId");
		lst.add("recaccbankname");
		lst.add("payeecurrency");// 收款一方币别
		lst.add("recbanknumber");
		lst.add("reccountry");
		lst.add("entry.e_corebilltype");
		lst.add("entry.e_corebillid");
		lst.add("entry.e_corebillentryid");
		lst.add("entry.paydimension");
		lst.add("entry.wbs");
		lst.add("entry.project");
		lst.add("entry.e_material");
	}

	/**
	 * The validators are added in a fixed order, before any transactional phase sees the bills.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SealedOrgValidator());
		e.addValidator(new PayBillCommonValidator());
		e.getValidators().add(new PaymentSaveNewValidator());
		e.getValidators().add(new PaymentLCOpenValidator());
		e.getValidators().add(new PaymentDiffPayEmptyValidator());
		e.getValidators().add(new PaymentBillEndorseSaveValidator());
		e.getValidators().add(new PaymentSaveValidator());
		e.getValidators().add(new BillNoSaveValidator());
		e.getValidators().add(new CrossBorderPayLicenseValidator());
		e.getValidators().add(new PaymentSynSaveValidator());
		e.getValidators().add(new OrgFinishinitValidator());
		e.getValidators().add(new QuotationOpPayOrAgentValidator());
		e.getValidators().add(new PaymentTypeValidator());
		e.addValidator(new PaymentBillIsFreezeValidator());
		e.addValidator(new MainTransferValidator());
		e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
		e.getValidators().add(new TxLockValidator());
		e.getValidators().add(new PayAccountCashValidator());// 校验资金账户科目和本币的校验
		e.getValidators().add(new PayBillExcessValidator());// 付款单超额校验
		e.addValidator(new AccountUseOrgValidator());
		// For a multi-tenant login tenant the option variable "openApiNew" is set to "true" here.
		// Any later phase or helper reading the option sees it.
		if(BillTransXnyosCommon.isMultiTenant(BillTransXnyosCommon.getLoginTenant())) {
			this.getOption().setVariableValue("openApiNew", "true");
		}

	}

	/**
	 * Runs before the transaction and fills the instance fields that beginOperationTransaction,
	 * batchProcess, commonBillHandle, dealMatchInfo and setPayValueByRule rely on. Calling those
	 * without this step leaves the maps empty, so rate tables and cs1047 lookups fall back to
	 * defaults.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		for (DynamicObject info : infos){
			//组织
			DynamicObject org = info.getDynamicObject("org");
			// A bill without an org contributes id 0 to orgIds, so that bill is looked up later
			// under 0 or "0".
			long orgId = CasHelper.isEmpty(org)?0:org.getLong("id");
			orgIds.add(orgId);
			/**
			 * 更新付款单分录中的预付额
			 */
			PaymentPayHelper.updateEntryDpAmt(info);
			/**
			 * 收款方类型为供应商时更新审核参数
			 */
			String payType = info.getString("payeetype");
			// Only supplier payees have the audit parameter refreshed, and the comparison ignores
			// case.
			if("bd_supplier".equalsIgnoreCase(payType)) {
				PaymentPayHelper.updateAuditParam(info);
			}
		}
		//重置记账日期
		BookDateHelper.resetBookDate(infos);
		/**
		 * 组织分组对应的参数值
		 */
		orgCS1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
		// Bills with an empty source type are left out. For example, bills typed ap_finapbill,
		// ap_finapbill and empty give {ap_finapbill: [b1, b2]}. These lists are later handed to
		// sourceBillHandle, which can remove letter-of-credit bills from them in place. The
		// exchange-rate table map, the option variables copied into opParam, the refund amounts
		// and the payee English name are filled after this.
		srcBillMap = Arrays.stream(infos).parallel().filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype")))
										.collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));

		/**
		 * 牌价表映射
		 */
		orgTableMap = SystemStatusCtrolHelper.getExrateTable(orgIds);
		/**
		 * 传入操作参数
		 */
		opParam.getParams().putAll(getOption().getVariables());

		//退款类型字段填充 退款金额，剩余可退款金额
		RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_paybill");
		//收款方名称英文名称未填，默认设置为收款方名称
		PayBillCrossHelper.updatePayeeEnNameIfEmpty(infos);
	}

	/**
	 * 根据规则返回数据设置付款单信息
	 * @param returnPay
	 * @param paymentBill
	 * @param payEntry
	 */
	private void setPayValueByRule(Map<String, Object> returnPay, DynamicObject paymentBill, DynamicObject payEntry) {
		//获取上游的业务组织，有的单据的实体对象是sysorg，有的是bos_org
		IntelRecPayHelper.setBizBillOrg(returnPay,paymentBill,"org");
		// Read after setBizBillOrg has written the upstream org onto the bill. It is passed to the
		// match-info validation when the rule data names no counterparty.
		Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnPay,"org");
		// Keys prefixed "e_" come from the rule or return data. Each one is optional and only
		// overrides bill fields when present and non-empty.
		DynamicObject paymenttype = (DynamicObject) returnPay.get("e_paymenttype");
		String payeetype = String.valueOf(returnPay.get("e_payeetype"));
		Object e_recer = returnPay.get("e_recer");
		// With no counterparty in the rule data, validAndSetMatchInfo resolves the payee for a
		// "pay" bill. Otherwise the payee fields are set from e_recer further down.
		if (EmptyUtil.isEmpty(e_recer)){
			ValidAndSetMatchInfoHelper.validAndSetMatchInfo(paymentBill,payeetype,"pay",false,returnOrgId);
		}
		// The fund flow item is set only on payEntry, the entry passed in, which callers take as
		// the first entry.
		DynamicObject e_fundflowitem = null;
		if(returnPay.containsKey("e_fundflowitem")){
			e_fundflowitem = (DynamicObject) returnPay.get("e_fundflowitem");
		}
		// Defaults to "" so the description is left unchanged when the key is missing.
		String e_remark = "";
		if (returnPay.containsKey("e_remark")) {
			e_remark = String.valueOf(returnPay.get("e_remark"));
		}
		Object payeeacctbank = paymentBill.get("payeeacctbank");
		// A payee bank account that is present and not "0" marks the payee account as a bank
		// account.
		if (!EmptyUtil.isEmpty(payeeacctbank) && !("0".equals(payeeacctbank.toString()))) {
			paymentBill.set("payeeaccformid", "bd_accountbanks");
		}
		// The rule's payment type replaces the bill's own.
		if (!CasHelper.isEmpty(paymenttype)){
			paymentBill.set("paymenttype",paymenttype);
			Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
			// For a part-payment type, the amounts of the passed entry are recomputed from
			// e_actamt. For example, actamt 1000, settled 200 and locked 300 give unsettled 800
			// and unlocked 700.
			if (ispartpayment){
				payEntry.set("e_unsettledamt",payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_settledamt")));
				payEntry.set("e_unlockamt",payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_lockamt")));
			}
			DynamicObject billType = paymentBill.getDynamicObject("billtype");
			// The bill type is replaced only when it is empty or already the purchase payment
			// type. It becomes PAYBILL_PUR for part-payment types and PAYBILL_OTR otherwise, so
			// any other bill type is kept.
			if(EmptyUtil.isEmpty(billType) || BillTypeConstants.PAYBILL_PUR.equals(billType.getLong("id"))){
				billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id",
						new QFilter[]{new QFilter("id", "=", ispartpayment ? BillTypeConstants.PAYBILL_PUR : BillTypeConstants.PAYBILL_OTR)});
				paymentBill.set("billtype",billType);
			}
		}
		// The payee type also becomes payeeformid, the form the payee reference points to.
		if (!CasHelper.isEmpty(payeetype)){
			paymentBill.set("payeetype",payeetype);
			paymentBill.set("payeeformid",payeetype);
			if (!CasHelper.isEmpty(e_recer)){
				// For any type but "other", e_recer is an id loaded from the entity named by
				// payeetype. The payee fields are filled only when that record exists.
				if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)){
					DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingleFromCache(e_recer,payeetype,"id,name,number");
					if (e_payerObj!=null){
						paymentBill.set("itempayee",e_payerObj.getPkValue());
						paymentBill.set("payee",e_payerObj.getPkValue());
						paymentBill.set("payeename",e_payerObj.getString("name"));
						paymentBill.set("payeenumber",e_payerObj.getString("number"));
					}
				}else{
					// For "other" payees the references are cleared and e_recer itself becomes the
					// payee name.
					paymentBill.set("itempayee",null);
					paymentBill.set("payee",null);
					paymentBill.set("payeenumber",null);
					paymentBill.set("payeename",e_recer);
				}
			}
		}
		// Manual handling is recognised only by the returnDataByOpHand option variable.
		String runWay = getOption().containsVariable("returnDataByOpHand") ? ReceredWayEnum.HAND.getValue() : "";
		// For a manual intelligent-payment bill with an "other" payee, the name, bank number and
		// bank are copied from the source record's counterparty. A non-empty e_recer then
		// overrides the name.
		if(isHandAndOther(paymentBill,runWay,payeetype)){
			if (paymentBill.getLong("sourcebillid") != 0) {
				DynamicObject sourceInterPay = QueryServiceHelper.queryOne("bei_intelpay", "oppunit,oppbanknumber,oppbank", new QFilter[]{
						new QFilter("id", "=", paymentBill.getLong("sourcebillid"))});
				if(sourceInterPay != null){
					paymentBill.set("payeename",sourceInterPay.getString("oppunit"));
					paymentBill.set("payeebanknum",sourceInterPay.getString("oppbanknumber"));
					paymentBill.set("payeebankname",sourceInterPay.getString("oppbank"));
				}
			}
			if (CasHelper.isNotEmpty(e_recer)){
				paymentBill.set("payeename",e_recer);
			}
		}
		// Only a non-empty fund flow item overwrites the entry's value.
		if (!CasHelper.isEmpty(e_fundflowitem)){
			payEntry.set("e_fundflowitem",e_fundflowitem);
		}
		if (!CasHelper.isEmpty(e_remark)){
			paymentBill.set("description",e_remark);
		}

		//填充映射扩展字段至对应单据字段(含分录)
		fillExtFieldValues(returnPay, paymentBill);

	}

	/**
	 * 判断是否为手工处理、收款方类型为其他且来源为智能付款
	 * @param paymentBill
	 * @param runWay
	 * @param payeetype
	 * @return
	 */
	private static boolean isHandAndOther(DynamicObject paymentBill, String runWay, String payeetype) {
		// All conditions must hold: a manual run, payee type "other", and a non-empty bei_intelpay
		// source type with a nonzero source id.
		return CasHelper.isNotEmpty(runWay) && CasHelper.isNotEmpty(payeetype)
				&& AsstActTypeEnum.OTHER.getValue().equals(payeetype)
				&& ReceredWayEnum.HAND.getValue().equals(runWay)
				&& CasHelper.isNotEmpty(paymentBill.getString("sourcebilltype"))
				&& CasHelper.isNotEmpty(paymentBill.getLong("sourcebillid"))
				&& "bei_intelpay".equals(paymentBill.getString("sourcebilltype"));
	}

	/**
	 * Runs inside the transaction, after beforeExecuteOperationTransaction has filled the shared
	 * fields. Per bill it applies rule data, then batchProcess derives the amounts. Writes to
	 * detail, claim, letter-of-credit and arrival records and the payee bank data follow, in that
	 * order.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		// Filled by ReceredWayHelper for each new intelligent-payment bill. When non-empty, it
		// triggers the asynchronous detail write.
		HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(4);
		List<String> detailIds = new ArrayList<>(8);
		// Holds the value from the last new intelligent-payment bill processed, and is recorded in
		// the operation option for afterExecuteOperationTransaction.
		String ruleWay = null;
		// Computed once for the whole batch and used by setTransactionCode on each bill.
		Map<Long, Boolean> crossTranTypeMap = PaymentFillPropHelper.getCrossTranTypeMap(infos);
		for (DynamicObject info : infos) {
			/**
			 * 写入操作参数
			 */
			if (getOption().containsVariable("returnDataByOpHolding")) {
				String returnDataByOpHolding = getOption().getVariableValue("returnDataByOpHolding");
				opParam.put("returnDataByOpHolding", returnDataByOpHolding);
			}
			if (getOption().containsVariable("returnDataByOpHand")) {
				String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
				opParam.put("returnDataByOpHand", returnDataByOpHand);
			}
			if (getOption().containsVariable("returnDataByOpHandMerge")){
				String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHandMerge");
				opParam.put("returnDataByOpHandMerge", returnDataByOpHand);
			}

		    //新增的智能付款来源单据写明细
			String sourceBillType = info.getString("sourcebilltype");
			// Only bills not yet stored and sourced from bei_intelpay write detail records, so
			// re-saving an existing bill writes none.
			boolean isFromDb = info.getDataEntityState().getFromDatabase();

			if (!isFromDb && "bei_intelpay".equals(sourceBillType)) {
				String ruleName = null;
				// Precedence is manual, then manual merge, then rule. Only the rule way resolves a
				// rule name.
				if (getOption().containsVariable("returnDataByOpHand")) {
					ruleWay = ReceredWayEnum.HAND.getValue();
				} else if(getOption().containsVariable("returnDataByOpHandMerge")){
					ruleWay = ReceredWayEnum.HANDMERGE.getValue();
				} else {
					ruleWay = ReceredWayEnum.RULE.getValue();
					if (getOption().containsVariable("ruleNameMap")) {
						// ruleNameMap is JSON mapping source bill id strings to rule names. The
						// rule name is looked up by this bill's sourcebillid and no rule data is
						// applied.
						Map<String, String> ruleNameMap = (Map<String, String>) SerializationUtils
								.fromJsonString(getOption().getVariableValue("ruleNameMap"), Map.class);
						String sourcebillid = info.getString("sourcebillid");
						ruleName = ruleNameMap.get(sourcebillid);
					} else {
						// Without a ruleNameMap, the matching rule is evaluated here and its data
						// applied to the first entry. A bill with no entries would fail on get(0).
						DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
						Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "pay");
						if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
							setPayValueByRule(returnPay, info, payEntry);
							ruleName = (String)returnPay.get("e_rulesname");
						}
					}
				}
				// Adds this bill's detail info to recInfo and returns the updated id list. The
				// operation number comes from the "opnumber" variable, defaulting to "".
				detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds, operateOption.getVariableValue("opnumber", ""), "pay");
				// afterExecuteOperationTransaction checks for this variable before it handles
				// same-name transfers.
				operateOption.setVariableValue("ruleWay", ruleWay);
			}
			//设置内部账户信息
			setInnerAccountInfo(info);
			//设置交易码
			PaymentFillPropHelper.setTransactionCode(info, crossTranTypeMap);
		}

		/**
		 * 根据之前解析的参数，分批次处理相应表的值
		 */
		batchProcess(infos);

		// 写入明细内容
		if(recInfo != null && recInfo.size() > 0) {
			// The detail write is registered in a global session on the cas route and set to
			// asynchronous, with the detail ids as business info. The enter log is then saved from
			// the same recInfo.
			WriteDetailParam param =  new WriteDetailParam();
			param.setRecInfo(recInfo);
			ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
			ECGlobalSession.setBusinessType("workbench");
			ECGlobalSession.setBusinessInfo(detailIds);
			ECGlobalSession.setAsync(true);
			ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");
			//入账记录
			CasFlowConfirmLogHelper.saveEnterLog(recInfo);
		}
		// 保存后认领单生成付款单回写
		List<DynamicObject> claimList = Arrays.stream(infos).filter(dynamicObject -> {
            // Every bill not yet stored is passed, whatever its source type, to the batch claim
            // write-back.
            boolean status = dynamicObject.getDataEntityState().getFromDatabase();
            return !status;
			}
		).collect(Collectors.toList());

		if (claimList != null && claimList.size() > 0) {
			RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]),true);
		}

		// 设置类型
		for (DynamicObject info : infos) {
			// Entry types are filled after batchProcess, so they see the amounts and rule data
			// applied there.
			PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
		}

		/**
		 * 回写信用证
		 */
		PayBillHepler.writeBackLetterCredit("save",true,getOption(),infos);
		/**
		 * 回写到账通知单
		 */
		PayBillHepler.writeBackArrival(getOption(),infos);

		//付款单根据收款账户回写收款银行信息
		PayBillHepler.fillPayeeBankByAcct(infos);

		//填充收款银行信息
		PayBillHepler.fillPayeeBankData(infos);

		//回写维度
		transferRecPayDimension(e.getDataEntities());

	}
	/**
	 * 认领单写收退款单维度字段
	 */
	private void transferRecPayDimension(DynamicObject[] dataEntities) {
		// Only bills sourced from claim-center bills get dimension values. Any exception is logged
		// and does not stop the save.
		try {
			List<DynamicObject> claimBills = Arrays.stream(dataEntities).filter(bill -> "cas_claimcenterbill".equals(bill.getString("sourcebilltype"))).collect(Collectors.toList());
			if (claimBills.isEmpty()) {
				return;
			}
			RecPayDimHelper.transferDimensionValues(claimBills.toArray(new DynamicObject[0]));
		} catch (Exception ex) {
			logger.error("付款处理单维度值回填异常", ex);
		}
	}

	/**
	 * 设置内部账户信息
	 * @param info 付款单
	 */
	private void setInnerAccountInfo(DynamicObject info) {
		// Fills inner-account data on the bill before the transaction code and amounts are
		// derived.
		LinkagePaymentHelper.setPayBillInnerAccountInfo(info);
	}

	/**
	 * Runs after the transaction. A single extra save covers all bills when any same-name transfer
	 * was handled.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Becomes true when any bill had a same-name transfer handled, and triggers one extra save
		// of all bills.
		Boolean isSave = false;
		for (DynamicObject paymentBill : e.getDataEntities()) {
			String sourceBillType = paymentBill.getString("sourcebilltype");
			// 来源为交易明细或智能付款时处理
			if ("bei_transdetail_cas".equals(sourceBillType)
					|| "bei_transdetail".equals(sourceBillType)
					|| "bei_intelpay".equals(sourceBillType)) {
				try {
					// 处理同名转账场景中的配置，用于反写数据
					if (paymentBill.getBoolean("relateotherflow") && this.getOption().containsVariable("ruleWay")) {
						DealCasSameTransAndRuleNameHelper.dealSameNameTrans(paymentBill, this.getOption().getVariableValue("ruleWay"));
						isSave = true;
					}

				} catch (Exception e1) {
					// A failure is logged and the match amounts below are still recalculated.
					logger.error("业务单据保存时处理同名转账业务报错", e1);
				}
				// The pay and receive match amounts are recalculated with zero as the first
				// argument. The updated fields are stored only if a later save in this method
				// runs.
				Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"),
						paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"), paymentBill.getBigDecimal("unmatchamountrec"));
				//更新匹配金额
				AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");
			}
			// General-ledger reimbursement bills get their realtime write-back task here.
			// sourceBillHandle takes no action for this type during the transaction.
			if ("fr_glreim_paybill".equals(sourceBillType)) {
				WriteBackTaskHelper.addRealtimeTask(paymentBill, sourceBillType, WriteBackOperateEnum.SAVE, PaymentDisposeConsumer.class);
			}
		}
		if (isSave) {
			SaveServiceHelper.save(e.getDataEntities());
		}
        /**
         * feepaysave为1时，保存后置为已审核并执行付款
         */
        String feepaysave = this.operateOption.getVariableValue("feepaysave", "");
        // When feepaysave is "1", every bill is set to audited and saved first. Then "pay" runs on
        // cas_paybill for the same ids with fresh options, and the audit voucher write is
        // triggered.
        if("1".equals(feepaysave)){
            List<Long> pkIds = new ArrayList<>(e.getDataEntities().length);
			for (DynamicObject paymentBill : e.getDataEntities()) {
				paymentBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
				pkIds.add(Long.valueOf(paymentBill.getLong("id")));
			}
			SaveServiceHelper.save(e.getDataEntities());
			OperateOption create = OperateOption.create();
            OperateServiceHelper.execOperate("pay", "cas_paybill", pkIds.toArray(new Object[0]), create);
			DapBuildVoucherCommonUtil.executeWriteBillDBOperation("cas_paybill", "audit", pkIds, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }
	}

	/**
	 * 根据之前解析的参数，分批次处理相应表的值
	 * @param payBills 保存的付款单
	 */
	private void batchProcess(DynamicObject[] payBills) {
		// For each bill, rule or return data is applied first if it qualifies, then
		// commonBillHandle runs. Source-type handling runs only after every bill has been through
		// commonBillHandle.
		for (DynamicObject payBill : payBills) {
			String sourceBillType = payBill.getString("sourcebilltype");
			if (("bei_transdetail_cas".equals(sourceBillType)
					|| "bei_transdetail".equals(sourceBillType)
					|| "bei_intelpay".equals(sourceBillType)) && !payBill.getDataEntityState().getFromDatabase()) {
				// Rule data applies to the first entry only, so new sourced bills need at least
				// one entry.
				DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
				String returnDataStr = "";
				Map<String, Object> returnData = null;
				// The keys are checked in order and each match replaces returnData, so later keys
				// win. With both returnDataByOpHand and returnDataByOpHandMerge present, the merge
				// data is used.
				if (!CasHelper.isEmpty(opParam) && opParam.getParams().size() > 0) {
					Map<String, Object> paramMap = opParam.getParams();
					if (paramMap.containsKey("returnDataByOpHolding")) {
						returnDataStr = String.valueOf(paramMap.get("returnDataByOpHolding"));
						returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
					}
					if (paramMap.containsKey("returnDataByOpHand")) {
						returnDataStr = String.valueOf(paramMap.get("returnDataByOpHand"));
						returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
					}
					if (paramMap.containsKey("returnDataByOpHandMerge")) {
						returnDataStr = String.valueOf(paramMap.get("returnDataByOpHandMerge"));
						returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
						DynamicObjectCollection payEntrys = payBill.getDynamicObjectCollection("entry");
						// For a merged bill with more than one entry, the serialized fund flow
						// item is set on every entry. A single-entry bill gets it through
						// setPayValueByRule instead.
						if(returnData.containsKey("e_fundflowitem")){
							String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
							if(!CasHelper.isEmpty(fundflowitemSeri) && payEntrys.size() > 1){
								DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
								for(DynamicObject entry : payEntrys){
									entry.set("e_fundflowitem",fundflowitem);
								}
							}
						}

					}
				}
				if (null != returnData && returnData.size() > 0) {
					// A true isautoackpay flag sets the bill status to "D" before the rule data is
					// applied.
					if(returnData.containsKey("isautoackpay")){
						Object isautoackpay = returnData.get("isautoackpay");
						if((Boolean)isautoackpay){
							payBill.set("billstatus","D");
						}
					}
					// Serialized org, payment type and fund flow item values are turned back into
					// objects of their entities, because setPayValueByRule casts them to
					// DynamicObject.
					IntelRecPayHelper.resetObjToReturnData(returnData, "org", "bos_org");
					IntelRecPayHelper.resetObjToReturnData(returnData, "e_paymenttype", "cas_paymentbilltype");
					IntelRecPayHelper.resetObjToReturnData(returnData, "e_fundflowitem", "cas_fundflowitem");
					if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
						setPayValueByRule(returnData, payBill, payEntry);
					}
				}

			}
			// 处理单据信息
			commonBillHandle(payBill);
		}
		// Source bills are handled per source-type group built in
		// beforeExecuteOperationTransaction.
		if (srcBillMap.size() > 0) {
			for (Map.Entry<String, List<DynamicObject>> data : srcBillMap.entrySet()) {
				// 处理源单数据
				sourceBillHandle(data.getKey(), data.getValue());
			}
		}
	}

	/**
	 * 通用单据处理
	 * @param payBill
	 */
	private void commonBillHandle(DynamicObject payBill) {
		// Derives the entry defaults, the header settled and unsettled totals and the settlement
		// status. The exchange rate found here is used only locally: setValueIfPushAndSave stores
		// a rate on the bill later.
		DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
		BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
		// A missing rate date uses the current time for the rate lookup.
		Date exrateDate = payBill.getDate("exratedate") == null?Calendar.getInstance().getTime():payBill.getDate("exratedate");//无汇率日期，默认当前时间
		Long baseCurrencyId = DynamicObjectHelper.getPk(payBill, "basecurrency");
		Long orgId = DynamicObjectHelper.getPk(payBill, "org");
		Long currencyId = DynamicObjectHelper.getPk(payBill, "currency");
		/**
		 * 取本位币
		 */
		if(CasHelper.isEmpty(baseCurrencyId)){
			// A bill without a base currency uses the org's. An org without one stops the save
			// with a business exception. The id found here is not written to the bill.
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
			if(baseCurrency == null){
				throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。","PaymentSaveImpl_1", "fi-cas-business", new Object[0]));
			}
			baseCurrencyId = baseCurrency.getLong("id");
		}
		// A rate is looked up only for a foreign-currency bill with an empty rate. The table is
		// the bill's own, else the org's from orgTableMap, else id 0. The rate is 1 at scale 10
		// when the lookup returns nothing.
		if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) {
			DynamicObject exrateTable = payBill.getDynamicObject("exratetable");
			if (exrateTable == null){
				exrateTable = orgTableMap.get(orgId);
			}
			if (CasHelper.isEmpty(exchangeRate)){
				long exrateTableId = exrateTable == null? 0:exrateTable.getLong("id");
				Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyId,
						baseCurrencyId, exrateTableId, exrateDate);
				exchangeRate = BigDecimal.ONE.setScale(10);
				if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
					exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
				}
			}
		}
		// 本位币为空时精度取值10
		DynamicObject dynamicObject = payBill.getDynamicObject("basecurrency");
		// Local amounts are rounded to the base currency's amount precision, or to 10 places when
		// the bill has no base currency.
		int round = 10;
		if (dynamicObject != null) {
			round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
		}
		BigDecimal settledamt = BigDecimal.ZERO;
		BigDecimal settledlocalamt = BigDecimal.ZERO;
		BigDecimal unsettledamt = BigDecimal.ZERO;
		BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
		// 获取折算方式
		String quotation = payBill.getString("payquotation");
		// Entry defaults are set only when unset. The header totals use values computed from the
		// payable and settled amounts. For example, payable 1000 and settled 400 add 600 to
		// unsettleamount.
		for (DynamicObject entry : entryColl) {
			BigDecimal e_payableamt = entry.getBigDecimal("e_payableamt");
			BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
			BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
			/** 默认分录行未使用金额 **/
			DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_payableamt.subtract(e_lockamt));
			/** 默认分录行未结算金额 **/
			DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_payableamt.subtract(e_settledamt));

			// The unsettled local amount uses the bill's payquotation conversion mode and the
			// precision above. The computed value, not any stored entry value, goes into the
			// header base total.
			BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(e_payableamt.subtract(e_settledamt), exchangeRate, quotation, round);
			DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);

			settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
			settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
			unsettledamt = unsettledamt.add(e_payableamt.subtract(e_settledamt));
			unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
		}
		payBill.set("settleamount", settledamt);
		payBill.set("settleamountbase", settledlocalamt);
		payBill.set("unsettleamount", unsettledamt);
		payBill.set("unsettleamountbase", unsettledlocalamtAll);
		// Settled > 0 with nothing unsettled gives "settled", both > 0 gives "partsettle", and
		// settled 0 with unsettled > 0 gives "unsettle". Any other case, such as both zero, keeps
		// the current status.
		if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
			payBill.set("settlestatus", "settled");
		}
		if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
			payBill.set("settlestatus", "partsettle");
		}
		if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
			payBill.set("settlestatus", "unsettle");
		}

		//源单编号超过255位时截断，末尾以...结尾
		String sourcebillnumber = payBill.getString("sourcebillnumber");
		// Keeps 252 characters plus "..." so the result is exactly 255 characters long.
		if(StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255){
			sourcebillnumber  = sourcebillnumber.substring(0, 252) + "...";
			payBill.set("sourcebillnumber", sourcebillnumber);
		}
		// 结算号截取至2000位
		String settleNumber = payBill.getString("settletnumber");
		payBill.set("settletnumber", StringHelper.subString(settleNumber, 2000));
		// 现金付款单且业务类型为现金支出时，按收款方账号填充收款现金账户
		DynamicObject billtype = payBill.getDynamicObject("billtype");
		// A cash-type cash-out bill with a payee account number but no payee cash account gets the
		// cash account whose number matches, if one exists.
		boolean cashBillType = billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue());
		String payeebanknum = payBill.getString("payeebanknum");
		if(cashBillType && "cashout".equals(payBill.getString("businesstype"))
				&& CasHelper.isNotEmpty(payeebanknum) && EmptyUtil.isEmpty(payBill.getLong("payeeacctcash"))){
			QFilter filter = new QFilter("number","=",payeebanknum);
			DynamicObject payeeCashAccount = QueryServiceHelper.queryOne("cas_accountcash", "id", filter.toArray());
			if(payeeCashAccount != null){
				payBill.set("payeeacctcash", payeeCashAccount.getLong("id"));
			}
		}
		// 收款方为本组织且收款账号为银行账户时，设置收款账户类型
		if(!cashBillType && CasHelper.isEmpty(payBill.getString("payeeaccformid")) && CasHelper.isNotEmpty(payeebanknum)){
			if(payBill.getDynamicObject("org").getPkValue().equals(payBill.getLong("payee"))){
				DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
				if(account != null){
					payBill.set("payeeaccformid","bd_accountbanks");
				}
			}
			ILocaleString localeString = payBill.getDynamicObject("org").getLocaleString("name");
			if(CasHelper.isNotEmpty(localeString)){
				String localeValue = localeString.getLocaleValue();
				if(CasHelper.isNotEmpty(localeValue) && localeValue.equals(payBill.getString("payeename"))){
					DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
					if(account != null){
						payBill.set("payeeaccformid","bd_accountbanks");
					}
				}
			}
		}

		// 按付款账户设置开户组织
		DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
		DynamicObject accountCash = payBill.getDynamicObject("payeracctcash");
		// The opening org comes from the payer bank account first, else from the payer cash
		// account. It is filled only when unset.
		if (accountBank != null) {
			DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountBank.get("openorg"));
		} else if (accountCash != null) {
			DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountCash.get("openorg"));
		}

		// A bill of the PAYBILL_SYN type gets entrance "SYN".
		boolean isSame = Long.compare(BillTypeConstants.PAYBILL_SYN.longValue(), payBill.getLong("billtype.id")) == 0;
		if (isSame) {
			payBill.set("entrance", "SYN");
		}

		new BillPropertyValueHandle(payBill);
		/**
		 * 处理匹配关系
		 */
		dealMatchInfo(payBill);
	}

	/**
	 * 按源单类型处理源单
	 * @param srcBillType 源单类型
	 * @param bills 付款单
	 */
	private void sourceBillHandle(String srcBillType, List<DynamicObject> bills) {
		// An empty group needs no source handling and no field fill-in.
		if (EmptyUtil.isEmpty(bills)){
			return;
		}
		// Receivable and payable bills lock their entry amounts. Payment and transfer applications
		// and arrival notices queue write-backs. Reimbursement bills are handled after the
		// transaction.
		switch (srcBillType) {
			case "ar_finarbill":
			case "ap_finapbill":
				// 锁定应收应付单金额
				ArApPaymentHelper.lockEntryAmt(bills, srcBillType);
				break;
			case "cas_payapplybill":
			case "cas_transferapply":
				writeBackSourceBill(srcBillType, bills);
				break;
			case "lc_arrival":
				// 回写到账通知单
				writeBackSourceBill(srcBillType, bills);

				break;
			case "fr_glreim_paybill":
				break;
			default:
				// Letter-of-credit settlement bills write back to the arrival notice and are
				// removed from the group, which is the list held in srcBillMap. Only the rest are
				// locked and batch written back.
				List<DynamicObject> lcPayBills = new ArrayList<>(16);
				for (DynamicObject bill : bills) {
					if(PayBillHepler.isLCSettlement(bill)){
						lcPayBills.add(bill);
					}
				}
				// 信用证结算的付款单回写到账通知单
				if(lcPayBills.size() > 0){
					PayBillHepler.payApplyBillWriteBackArrival(lcPayBills, WriteBackOperateEnum.SAVE,PaymentSaveOrSubmitWriteBackConsumer.class);
				}
				bills.removeAll(lcPayBills);
				if(bills.size() > 0){
					// 锁定源单金额
					ArApPaymentHelper.lockEntryAmt(srcBillType, bills);
					WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
				}

				break;
		}
		// Runs on the bills left in the group, so letter-of-credit bills removed above and bills
		// without a source type are skipped.
		for (DynamicObject bill : bills ) {
			// 相关配置不为空字段被修改为空处理
			setValueIfPushAndSave(bill);
		}

	}

	private void writeBackSourceBill(String sourceBillType,List<DynamicObject> bills){
		// 付款申请单保存回写
		if ("cas_payapplybill".equals(sourceBillType)) {
			String isPayScheBack = "";// 付款处理单返回到付款申请单的标识符
			String payScheRelease = "";// 付款处理单返回记录OID
			String payScheOPType = "";// 操作码
			String backReason = null;// 退回理由
			String delPayApplyBillIds = "";// 需要删除的付款申请单id
			OperateOption operateOption = getOption();
			if (null != operateOption && operateOption.containsVariable("isPayScheBack")) {
				isPayScheBack = operateOption.getVariableValue("isPayScheBack");
				payScheRelease = operateOption.getVariableValue("payScheRelease");
				payScheOPType = operateOption.getVariableValue("payScheOPType");
				delPayApplyBillIds = operateOption.getVariableValue("delPayApplyBillIds");
				if (operateOption.containsVariable("backReason")) {
					backReason = operateOption.getVariableValue("backReason");
				}
			}

			// Each task carries the bill, its entity name, its source type and the return
			// variables. All tasks are added in one batch, and then the arrival-notice write-back
			// runs for the same bills.
			List<WriteBackTaskInfo> taskInfos = new ArrayList<>(bills.size());
			for (DynamicObject bill : bills) {
				WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
				taskInfo.setBillId((Long) bill.getPkValue());
				taskInfo.setDataEntity(bill.getDataEntityType().getName());
				taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
				Map<String, Object> param = new HashMap<>();
				param.put("info", bill);
				if (backReason != null) {
					param.put("backReason", backReason);
				}
				taskInfo.setParam(param);
				taskInfo.setIsPayScheBack(isPayScheBack);
				taskInfo.setPayScheRelease(payScheRelease);
				taskInfo.setPayScheOPType(payScheOPType);
				taskInfo.setDelPayApplyBillIds(delPayApplyBillIds);
				taskInfos.add(taskInfo);
			}
			WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);

			// 付款申请单回写到账通知单
			PayBillHepler.payApplyBillWriteBackArrival(bills, WriteBackOperateEnum.SAVE,PaymentSaveOrSubmitWriteBackConsumer.class);
		} else {
			// Other source types get one realtime task per bill, with the bill as its "info"
			// parameter.
			for (DynamicObject info : bills) {
				Map<String, Object> param = new HashMap<>(1);
				param.put("info", info);
				WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE,
						PaymentSaveOrSubmitWriteBackConsumer.class, param);
			}
		}
	}

	/**
	 * 处理收款方匹配信息
	 *
	 * @param paymentBill
	 */
	private void dealMatchInfo(DynamicObject paymentBill) {
		// Sets whether the bill is linked to the other party's flow, then seeds and recalculates
		// the pay and receive match amounts and flag.
		String payeeType = paymentBill.getString("payeetype");
		Long payerId = paymentBill.getDynamicObject("org").getLong("id");
		Long payeeId = paymentBill.getLong("payee");
		long orgId = CasHelper.isEmpty(paymentBill.getDynamicObject("org")) ? 0 : paymentBill.getDynamicObject("org").getLong("id");
		// 业务单据源单处理
		String sourceBillType = paymentBill.getString("sourcebilltype");
		// 收款方为付款组织自身且来源不是fca_transupbill时，按cs1047参数设置是否关联对方流水
		if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0 && !"fca_transupbill".equals(sourceBillType)) {
			boolean cs1047 = orgCS1047Map.get(String.valueOf(orgId)) == null ? false : ((boolean) orgCS1047Map.get(String.valueOf(orgId)));
			paymentBill.set("relateotherflow", cs1047);
		} else {
			paymentBill.set("relateotherflow", false);
		}

		//收款方类型为“其他”时，清空收款账号
		if(AsstActTypeEnum.OTHER.getValue().equals(payeeType)) {
			paymentBill.set("payeeacctbank", null);
		}
		//=====匹配金额处理=====//
		BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
		// A zero receive match amount resets the unmatched receive amount to dpamt, minus the fee
		// when the receiver pays it. For example, dpamt 1000 and fee 5 give 995.
		if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
			paymentBill.set("matchamountrec", BigDecimal.ZERO);
			//收方承担手续费时，收方未匹配金额为(dpamt-手续费)；否则为dpamt
			BigDecimal unmatchRec = paymentBill.getBigDecimal("dpamt");
			String feepayer = paymentBill.getString("feepayer");
			if (FeePayerEnum.REC.getValue().equals(feepayer)) {//收方承担手续费
				BigDecimal fee = paymentBill.getBigDecimal("fee");
				unmatchRec = unmatchRec.subtract(fee);
			}
			paymentBill.set("unmatchamountrec", unmatchRec);
		}
		// For intelligent-payment and claim sources, the bill counts as fully matched on the pay
		// side. The flag becomes "1" when not linked, and "2" when linked with an unmatched
		// receive amount above zero. Otherwise it is unchanged.
		if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
			// 源单是bei_intelpay或者认领单，不走自动匹配规则，自动匹配付款金额与实际付款金额相等
			paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
			//未匹配金额置为0
			paymentBill.set("unmatchamountpay", BigDecimal.ZERO);
			// 不关联对方流水时匹配状态为1，否则收方仍有未匹配金额时为2
			BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
			if (!paymentBill.getBoolean("relateotherflow")) {
				paymentBill.set("matchflag", AutoMatchFlagEnum.ALL.getValue());
			} else if (BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0) {
				paymentBill.set("matchflag", AutoMatchFlagEnum.SOME.getValue());
			}
		} else {
			// Other sources are reseeded only while the flag is empty, NONE or NONEED, so an
			// existing match is kept. The unmatched pay amount is dpamt plus the fee unless the
			// receiver pays it. For example, 1000 and 5 give 1005.
			if (StringUtils.isEmpty(paymentBill.getString("matchflag"))
					|| AutoMatchFlagEnum.NONE.getValue().equals(paymentBill.getString("matchflag"))
					|| AutoMatchFlagEnum.NONEED.getValue().equals(paymentBill.getString("matchflag"))){
				paymentBill.set("matchamountpay", BigDecimal.ZERO);
				//非收方承担手续费时，付方未匹配金额为(dpamt+手续费)；否则为dpamt
				String feepayerSave = paymentBill.getString("feepayer");
				BigDecimal unmatchPay = paymentBill.getBigDecimal("dpamt");
				if (!FeePayerEnum.REC.getValue().equals(feepayerSave)) {
					unmatchPay = unmatchPay.add(paymentBill.getBigDecimal("fee"));
				}
				paymentBill.set("unmatchamountpay", unmatchPay);
				if (StringUtils.isEmpty(paymentBill.getString("matchflag"))) {
					paymentBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
				}
			}
		}
		// The helper recomputes the final match amounts, flag and message from the values seeded
		// above.
		Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"),
				paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"), paymentBill.getBigDecimal("unmatchamountrec"));
		//更新匹配金额
		AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");
	}

	/**
	 * 对相关配置不为空字段被修改为空处理
	 * @param paymentBill
	 */
	private void setValueIfPushAndSave(DynamicObject paymentBill) {
		// Unlike commonBillHandle, this writes the base currency, exchange-rate table and rate
		// onto the bill. It then fills the empty entry amounts and sets the header actual and
		// local totals.
		Long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
		Long baseCurrencyId = DynamicObjectHelper.getPk(paymentBill, "basecurrency");
		/**
		 * 设置本位币
		 */
		if(CasHelper.isEmpty(baseCurrencyId)){
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
			if(baseCurrency == null){
				throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。","PaymentSaveImpl_1", "fi-cas-business", new Object[0]));
			}
			paymentBill.set("basecurrency", baseCurrency);
			baseCurrencyId = baseCurrency.getLong("id");

		}
		Long currencyId = DynamicObjectHelper.getPk(paymentBill, "currency");
		BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
		Date exrateDate = paymentBill.getDate("exratedate") == null?Calendar.getInstance().getTime():paymentBill.getDate("exratedate");//无汇率日期，默认当前时间
		// The rate is set only for a foreign-currency bill with an empty rate. In every other case
		// the bill's own rate is used below unchanged.
		if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) {
			DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
			if (exrateTable == null) {
				exrateTable = orgTableMap.get(orgId);
				// The org's exchange-rate table is stored on the bill, even when it is null.
				paymentBill.set("exratetable", exrateTable);
			}
			if (CasHelper.isEmpty(exchangeRate)) {
				long exrateTableId = exrateTable == null ? 0 : exrateTable.getLong("id");
				Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
				exchangeRate = BigDecimal.ONE.setScale(10);
				if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
					exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
				}
			}
			DynamicObjectHelper.setValue(paymentBill, "exchangerate", exchangeRate);
		}
		DynamicObjectCollection paymentBillEntryColl = paymentBill.getDynamicObjectCollection("entry");
		// 获取折算方式
		String quotation = paymentBill.getString("payquotation");

		BigDecimal sumAmt = BigDecimal.ZERO;
		BigDecimal sumLocalAmt = BigDecimal.ZERO;
		// When appending rows to a stored bill, the totals start from the stored entries' sums.
		// For example, stored 500 plus an appended 200 gives actpayamt 700.
		if(getOption().containsVariable(BOS_SAVE_APPEND_ENTRY_ROWS) && "true".equals(getOption().getVariableValue(BOS_SAVE_APPEND_ENTRY_ROWS)) && EmptyUtil.isNoEmpty(paymentBill.getLong("id"))){
			DataSet queryDataSet = DB.queryDataSet("queryamount", DBRouteConst.cas, queryDateSql, new Object[]{paymentBill.getLong("id")});
			try {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()){
					Row row = iterator.next();
					sumAmt = row.getBigDecimal("amount") == null ?BigDecimal.ZERO : row.getBigDecimal("amount");
					sumLocalAmt = row.getBigDecimal("locamount") == null ? BigDecimal.ZERO:row.getBigDecimal("locamount");
				}
			} finally {
				queryDataSet.close();
			}
		}

		for (DynamicObject rowInfo : paymentBillEntryColl) {
			BigDecimal payLocalAmount = rowInfo.getBigDecimal("e_payablelocamt");
			BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
			// The payable local amount is filled only when empty, using the conversion mode and
			// base currency precision, with 10 places when there is no base currency.
			if (payAmount != null && CasHelper.isEmpty(payLocalAmount)) {
				DynamicObject baseCurrency = paymentBill.getDynamicObject("basecurrency");
				int amtprecision = baseCurrency != null ?baseCurrency.getInt("amtprecision") : 10;
				BigDecimal payAblelocAmt = QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation,amtprecision);
				rowInfo.set("e_payablelocamt", payAblelocAmt);
			}
			BigDecimal discountLocalAmt = rowInfo.getBigDecimal("e_discountlocamt");
			BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
			if (discountAmt != null && CasHelper.isEmpty(discountLocalAmt)) {
				// The discount local amount is the discount times the rate, without the conversion
				// mode or rounding.
				rowInfo.set("e_discountlocamt", discountAmt.multiply(exchangeRate));
			}
			BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
			// An empty actual amount becomes payable minus discount. For example, 1000 - 50 = 950,
			// and at rate 7 the local amount becomes 6650.
			if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmount)) {
				BigDecimal actAmt = payAmount.subtract(discountAmt);
				rowInfo.set("e_actamt", actAmt);
			}
			BigDecimal actLocalAmount = rowInfo.getBigDecimal("e_localamt");
			actAmount = rowInfo.getBigDecimal("e_actamt");
			sumAmt = sumAmt.add(actAmount);
			if (CasHelper.isEmpty(actLocalAmount)) {
				BigDecimal actLocalAmt = actAmount.multiply(exchangeRate);
				rowInfo.set("e_localamt", actLocalAmt);
			}
			BigDecimal localAmount = rowInfo.getBigDecimal("e_localamt");
			// An empty local amount counts as zero in the header local total.
			localAmount = CasHelper.isEmpty(localAmount) ? BigDecimal.ZERO : localAmount;
			sumLocalAmt = sumLocalAmt.add(localAmount);
		}
		paymentBill.set("actpayamt", sumAmt);
		paymentBill.set("localamt", sumLocalAmt);
	}

	/**
	 * 填充映射扩展字段至对应单据单据体（含分录） 在最后处理
	 * @param returnPay
	 * @param payBill
	 */
	private void fillExtFieldValues(Map<String, Object> returnPay, DynamicObject payBill) {
        // handleBill names the bill types the return data applies to. An enabled config row
        // applies when its bill type appears in that string, with "recvbill" compared as
        // "recbill".
        String handleBillType = (String) returnPay.get("handleBill");
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg",
                "billtype, datatype, extendname, tarfieldname, entryname", new QFilter("enable", "=", "1").toArray());
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
            String billtype = billConFieldConfig.getString("billtype");
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            return EmptyUtil.isNoEmpty(handleBillType) && handleBillType.contains(billtype)
                    && EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
        }).forEach(billConFieldConfig -> {
            String extendName = billConFieldConfig.getString("extendname");
            String tarfieldname = billConFieldConfig.getString("tarfieldname");
            int dataType = billConFieldConfig.getInt("datatype");
            if (payBill.containsProperty(tarfieldname) && EmptyUtil.isNoEmpty(returnPay.get(extendName))
                    && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                Object value = returnPay.get(extendName);
                payBill.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
            }
        });
        //分录字段按分录名分组，逐行填充
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
                    // Config rows with an entry name are grouped by that name. Every row of the
                    // named collection gets each target field it has, without the non-empty and
                    // data-type checks used for header fields.
                    String billtype = billConFieldConfig.getString("billtype");
                    if ("recvbill".equals(billtype)) {
                        billtype = billtype.replace("v", "");
                    }
                    return EmptyUtil.isNoEmpty(handleBillType) && handleBillType.contains(billtype)
                            && EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname"));
                }).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getString("entryname")))
                .forEach((entryName, configs) -> {
                    DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection(entryName);
                    entryEntity.stream().forEach(entryRow ->
                            configs.stream().forEach(config -> {
                                String tarfieldname = config.getString("tarfieldname");
                                String extendName = config.getString("extendname");
                                int dataType = config.getInt("datatype");
                                if (entryRow.containsProperty(tarfieldname)) {
                                    Object value = returnPay.get(extendName);
                                    entryRow.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
                                }
                    }));
                });
    }

}
