/*
 * Decides, for each receipt bill in the batch, whether its receipt may be cancelled, and reports
 * each failure as an error message on that bill through the validator base class. validate first
 * gathers facts for the whole batch in a few calls: distributed-transaction locks, settle records
 * that have vouchers, bill status, journal cancel-book errors, downstream cash-management bills
 * and per-org system parameters. It then walks each bill, checking its status, source type, linked
 * draft bills, upstream and downstream links, settlement, vouchers, and refund and red-reversal
 * flags. Voucher ids found along the way are stored as JSON in the option variable
 * PARA_VOUCHERIDS. Last, validateBillReverseOp throws instead of adding a message when a
 * downstream bill is not in status "A".
 */
package kd.fi.cas.validator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 操作取消收款 校验器
 */
public class RecBillCancelRecValidator extends AbstractValidator {

	/**
	 * Option variable key under which validate stores the JSON list of voucher ids gathered by
	 * validataVoucher; the trailing colon is part of the key.
	 */
	public static final String PARA_VOUCHERIDS = "voucherIds:";

	private static final Log logger = LogFactory.getLog(RecBillCancelRecValidator.class);

	/**
	 * Downstream entity types whose linked bills must still be in status "A" for
	 * validateBillReverseOp to pass.
	 */
	private static final Set<String> TARGET_STRINGS = Sets.newHashSet("cas_recbill", "cas_paybill", "ap_finapbill");

	/**
	 * Fields read from each downstream bill: billstatus for the check, and billno and org.name for
	 * the error text.
	 */
	private static final String TARGET_FIELDS = "id,billstatus,billno,org.name";

	/**
	 * Given by the caller and only used to call validateCancelBooks, which fills a map of errors
	 * keyed by bill id.
	 */
	private JournalServiceAdapter journalServiceAdapter;

	public RecBillCancelRecValidator(JournalServiceAdapter journalServiceAdapter) {
		this.journalServiceAdapter = journalServiceAdapter;
	}

	@Override
	public void validate() {
		// Bill primary keys in input order, used below for the settle-record voucher lookups.
		List<Long> recBillPks = new LinkedList<>();
		Map<String, String> param = getOption().getVariables();
		List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
		// Bills whose ids come back from TxCheckUtil get an error, unless the option variable
		// isLock is exactly "true".
		List<String> lockedIds = TxCheckUtil.getLocked(ids);
		String isLock = "false";
		if(getOption().containsVariable("isLock")) {
			isLock = getOption().getVariableValue("isLock");
		}
		for (ExtendedDataEntity data : dataEntities) {
			if(!"true".equals(isLock)) {
				if(lockedIds.contains(data.getDataEntity().getString("id"))) {
					String error = ResManager.loadKDString("还在分布式事务中，不能操作。",
							"PaymentCancelPayValidator_5", "fi-cas-opplugin");
					addMessage(data, error, ErrorLevel.Error);
				}
			}
			// The cast requires bill pk ids to be Long values.
			recBillPks.add((Long) data.getBillPkId());

			DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
			// A linked bank account whose acctstatus is "closed" blocks the cancel; a bill with no
			// account skips the check.
			if (CasHelper.isNotEmpty(accountbank) && ("closed".equals(accountbank.getString("acctstatus")))) {
				addErrorMessage(data, ResManager.loadKDString("收款账户状态是已销户状态不允许操作取消收款。", "RecBillCancelRecValidator_5","fi-cas-opplugin"));
			}
		}
		// Union of bills that appear as either the main or the assisting side of an
		// ar_settlerecord with isvoucher = 1; each bill is checked against it in the loop below.
		Set<Long> recPksWithSettleRecordsVouchered = new HashSet<>();
		QFilter otherFilter = new QFilter("isvoucher", "=", "1");
		List<Long> mainBillIds = ArApSettleRecordCheck.getBillIdsByMain(
			"ar_settlerecord", "cas_recbill", recBillPks.toArray(), otherFilter);
		List<Long> asstBillIds = ArApSettleRecordCheck.getBillIdsByAsst(
			"ar_settlerecord", "cas_recbill", recBillPks.toArray(), otherFilter);
		recPksWithSettleRecordsVouchered.addAll(mainBillIds);
		recPksWithSettleRecordsVouchered.addAll(asstBillIds);

		// toMap throws on a duplicate id, so each bill must appear only once in the batch.
		Map<Long, DynamicObject> recIdMap =  Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), ExtendedDataEntity::getDataEntity));
		Set<Long> recIdSet = recIdMap.keySet();
		// Reads isrefund and hotaccount from a fresh query, not from the in-memory entity; a bill
		// with no returned row skips every check that uses infoMap.
		DynamicObjectCollection infoDts = QueryServiceHelper.query("cas_recbill", "id,isrefund,hotaccount,org,confirmlogo,sourcebilltype,sourcebillid",
			new QFilter[]{new QFilter("id", "in", recIdSet)});
		Map<Long, DynamicObject> infoMap = infoDts.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
		// Pks whose status matches PAY according to BillStatusHelper; any other bill fails the
		// "only received bills" check.
		Set<Object> rightStatusBatch = BillStatusHelper.getRightStatusBatch("cas_recbill", recIdSet, BillStatusEnum.PAY);
		Map<Long, Exception> errorResult = new HashMap<>();
		//校验取消记账
		journalServiceAdapter.validateCancelBooks(recIdMap, errorResult, new HashMap<>(), true);

		// Gathers voucher ids for all bills; validataVoucher adds to it.
		ArrayList<Long> voucherList = new ArrayList<>();
		Long[] recBillIds = recIdSet.toArray(new Long[0]);
		Set<Long> hasNextCdmRecBillIdSet  = CasBotpHelper.getDestCdmRecBillSet(recBillIds);
		// These org ids fetch the system parameters that validataVoucher reads for its cs114
		// switch.
		Set<Long> recOrgIdSet = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
		Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(recOrgIdSet));

		// Only orgs of bills that carry draft bills need the noticeclaimallowstatus parameter;
		// when there are none, an empty map stands in and the parameter call is skipped.
		Set<Long> draftbillOrgIds = Arrays.stream(dataEntities)
			.filter(data -> !data.getDataEntity().getDynamicObjectCollection("draftbill").isEmpty())
			.map(data -> data.getDataEntity().getDynamicObject("org").getLong("id"))
			.collect(Collectors.toSet());
		Map<String, String> noticeclaimallowstatusMap = draftbillOrgIds.isEmpty() ? new HashMap<>(2) :
			SystemParameterHelper.getBatchParameterString("0=GV6L3QZ3D+", new ArrayList<>(draftbillOrgIds), "noticeclaimallowstatus");

		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject recBill = data.getDataEntity();
			// getPkValue is looked up in the set that getRightStatusBatch returned.
			if(!rightStatusBatch.contains(recBill.getPkValue())) {
				addErrorMessage(data,ResManager.loadKDString("只有已收款状态的单据允许取消收款。", "ReceivErrorCode_1","fi-cas-business"));
			}
			boolean isUsed = recBill.getBoolean("isused");
			if(isUsed){
				addErrorMessage(data,ResManager.loadKDString("收款单已被使用，不能取消收款。", "ReceivErrorCode_1_1","fi-cas-business"));
			}
			long recBillId = recBill.getLong("id");
			if (hasNextCdmRecBillIdSet.contains(recBillId)) {
				addErrorMessage(data, ResManager.loadKDString("收款单据存在关联单据不能取消收款。", "ReceivErrorCode_1_2", "fi-cas-business"));
				continue;
			}

			// When the option variable byfca is "true", the checks on transfer-down and
			// transfer-up source bills are skipped.
			if (!"true".equals(param.get("byfca"))) {
				//由下拨单生成的收款单，不能取消收款
				if ("fca_transdownbill".equals(recBill.getString("sourcebilltype"))) {
					addErrorMessage(data, ResManager.loadKDString("下拨单生成的收款单不可取消收款。", "RecBillCancelRecImpl_0","fi-cas-business"));
				}
				//由上划单生成的收款单，不能取消收款
				if ("fca_transupbill".equals(recBill.getString("sourcebilltype"))) {
					addErrorMessage(data, ResManager.loadKDString("上划单生成的收款单不可取消收款。", "RecBillCancelRecImpl_5","fi-cas-business"));
				}
			}

			DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
			if (draftbillColl.size() > 0) {
				// 校验该单据关联的票据的状态
				List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// A draft passes if its source is cas, or if it comes from another source, is
				// audited, has an allowed draft status and has transfer status success. When every
				// linked draft passes, the query returns one row per id.
				QFilter tQFilter = new QFilter("id", "in", draftBillIds);
				// 来源为cas的，或非cas来源且票据为已审核的
				QFilter casSource = new QFilter("source", "=", "cas");
				QFilter orCasSource = new QFilter("source", "!=", "cas");
				orCasSource.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());

				// The parameter map is keyed by the org id as a string.
				String orgId = recBill.getDynamicObject("org").getString("id");
				String noticeClaimAllowStatus = noticeclaimallowstatusMap.get(orgId);
				List<String> draftBillStatusList = new ArrayList<>();
				// The parameter is a comma-separated list with empty entries dropped, so "a,,b"
				// yields [a, b].
				if(EmptyUtil.isNotEmpty(noticeClaimAllowStatus)) {
					List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
					for(String allowStatus : allowStatusList) {
						if(!EmptyUtil.isEmpty(allowStatus)) {
							draftBillStatusList.add(allowStatus);
						}
					}
				}
				if (EmptyUtil.isNoEmpty(draftBillStatusList)) {
					orCasSource.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
				}// 如果未设置系统参数不允许
				else {
					// id = 0 matches no row, so with no allowed status set only cas-sourced drafts
					// can pass.
					orCasSource.and(new QFilter("id", "=", 0L));
				}
				orCasSource.and("draftbilltranstatus", "=", "success");
				tQFilter.and(casSource.or(orCasSource));
				DynamicObjectCollection draftDataArr = QueryServiceHelper.query("cdm_payandrecdraft_f7", "id", new QFilter[] { tQFilter });
				// A count mismatch means at least one linked draft failed the filter: for example,
				// 3 drafts and 2 returned rows add the error.
				if (draftDataArr == null || draftBillIds.size() != draftDataArr.size()) {
					addErrorMessage(data,
							String.format(ResManager.loadKDString("%s不支持取消收款，因为它不在允许收款关联的票据状态范围内。", "RecBillCancelRecImpl_6",
									"fi-cas-business"), String.join(recBill.getString("billno"), "【", "】")));
				}
			}
			// Upstream cas_paybill bills that this receipt bill was generated from.
			Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"), recBill.getDataEntityType().getName(),
					"cas_paybill");
			// 无源单类型但已关联付款单的，不能取消收款
			if(CasHelper.isEmpty(recBill.getString("sourcebilltype")) && !CasHelper.isEmpty(srcBill)){
				addErrorMessage(data,ResManager.loadKDString("收款单已关联付款单不允许取消收款。", "RecBillCancelRecImpl_1","fi-cas-business"));
			}
			// Downstream er_repaymentbill bills generated from this receipt bill.
			final Set<Long> erTagetBills = CasBotpHelper.getDestBillBySrcBill(recBill.getDataEntityType().getName(),recBill.getLong("id"), "er_repaymentbill");
			// 有还款单，不可取消收款
			if (!CasHelper.isEmpty(erTagetBills)) {
				addErrorMessage(data, ResManager.loadKDString("收款单已关联费用报销还款单，不允许取消收款。", "RecBillCancelRecValidator_7","fi-cas-opplugin"));

			}

			//存在结算记录时校验能否反结算
			settleValidate(data);
			//校验收款单生成的凭证的过账状态
			boolean validateVoucher = validataVoucher(recBill, voucherList, systemParamsMap);
			if (validateVoucher) {
				addErrorMessage(data, ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。", "RecBillCancelRecImpl_4","fi-cas-business"));
			}

			Long billPkId = (Long) data.getBillPkId();
			// 如果收款单对应的结算记录有业务关联的生成的凭证，不能取消收款
			if (recPksWithSettleRecordsVouchered.contains(billPkId)) {
				addErrorMessage(data, ResManager.loadKDString("收款单对应的结算记录已生成凭证，无法取消收款。", "RecBillCancelRecValidator_1","fi-cas-opplugin"));
			}

			// billPkId and the id used as the infoMap key refer to the same bill.
			DynamicObject info = infoMap.get(billPkId);
			if (!CasHelper.isEmpty(info)) {
				boolean isrefund = info.getBoolean("isrefund");
				//已确认退票的收款单不可取消收款
				if(isrefund){
					addErrorMessage(data, ResManager.loadKDString("收款单已确认退票，不可取消收款。", "RecBillCancelRecValidator_0","fi-cas-opplugin"));
				}
				// Either the HOTEDBILL or the HOTBILL value blocks the cancel.
				if(HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount")) || HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))){
					addErrorMessage(data,ResManager.loadKDString("收款单已发生红冲业务，不允许取消收款。", "RecBillCancelRecValidator_6","fi-cas-opplugin"));
				}

				DynamicObjectCollection recEntryCol = data.getDataEntity().getDynamicObjectCollection("entry");

				//取消收款时，需要校验【是否完成过与销售订单匹配】，如匹配完成不允许操作取消收款
				boolean matchBoolean = recEntryCol.stream().anyMatch(recEntry -> recEntry.getBoolean("e_matchselltag"));
				if(matchBoolean) {
					addErrorMessage(data, ResManager.loadKDString("本笔收款已完成与销售订单/销售合同的匹配，不允许取消收款，如需继续操作，请先前往“销售管理”/“合同管理”取消匹配。",
							"RecBillCancelRecValidator_3", "fi-cas-opplugin"));
				}
				
				// Error that validateCancelBooks recorded for this bill earlier; it is only
				// reported when the bill has an infoMap row.
				Exception exception = errorResult.get(billPkId);
				if (null != exception) {
					//取消记账校验未通过
					addErrorMessage(data, exception.getMessage());
				}
			}
		}
		// Written after the loop, so it holds the vouchers of every bill checked with cs114 = "1",
		// including bills that got errors.
		getOption().setVariableValue(PARA_VOUCHERIDS, SerializationUtils.toJsonString(voucherList));
		// 校验下游单据状态
		validateBillReverseOp(recIdSet, recIdMap);
	}

	/**
	 * 校验下游单据是否处于暂存状态
	 */
	@Deprecated
	public void billReverseOpValidate(Set<Object> recIdSet, Map<Long, DynamicObject> recIdMap) {
		// Casts each id to Long and passes the call on to validateBillReverseOp.
		validateBillReverseOp(recIdSet.stream().map(id-> (Long) id).collect(Collectors.toSet()), recIdMap);
	}

	public void validateBillReverseOp(Set<Long> recIdSet, Map<Long, DynamicObject> recIdMap) {
		// Maps source id to target type to target ids, as returned by the helper, for the three
		// TARGET_STRINGS types.
		Map<Long, Map<String, Set<Long>>> srcToTargetMap = CasBotpHelper.getAllTargetBillIdsIncludeIndirect("cas_recbill", TARGET_STRINGS,recIdSet );
		if (CasHelper.isEmpty(srcToTargetMap)) {
			return;
		}
		//targetType -> srcId -> targetIds
		Map<String, Map<Long, Set<Long>>> targetTypeGroupMap = new HashMap<>(TARGET_STRINGS.size());
		// Regroups by target type so each type needs only one query: {1:{cas_paybill:{7}},
		// 2:{cas_paybill:{8}}} becomes {cas_paybill:{1:{7}, 2:{8}}}.
		for (Map.Entry<Long, Map<String, Set<Long>>> srcEntry : srcToTargetMap.entrySet()) {
			Long srcId = srcEntry.getKey();
			for (Map.Entry<String, Set<Long>> targetEntry : srcEntry.getValue().entrySet()) {
				targetTypeGroupMap.computeIfAbsent(targetEntry.getKey(), k -> new HashMap<>(16))
						.computeIfAbsent(srcId, k -> new HashSet<>(16)).addAll(targetEntry.getValue());
			}
		}
		for (Map.Entry<String, Map<Long, Set<Long>>> typeEntry : targetTypeGroupMap.entrySet()) {
			String targetKey = typeEntry.getKey();
			// Target ids of this type across all source bills, without repeats.
			Long[] destIds = typeEntry.getValue().values().stream().flatMap(Collection::stream).distinct().toArray(Long[]::new);
			DynamicObjectCollection destBills = QueryServiceHelper.query(targetKey, TARGET_FIELDS, new QFilter("id", "in", destIds).toArray());
			Map<Long, DynamicObject> destBillMap = destBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
			for (Map.Entry<Long, Set<Long>> src2DestIdsEntry : typeEntry.getValue().entrySet()) {
				DynamicObject recBill = recIdMap.get(src2DestIdsEntry.getKey());
				// Source ids that are not in recIdMap are skipped.
				if(recBill == null) {
					continue;
				}
				for (Long destId : src2DestIdsEntry.getValue()) {
					DynamicObject destBill = destBillMap.get(destId);
					// Ids missing from the query result are ignored. The first found bill not in
					// status "A" throws KDBizException, which ends the whole validation instead of
					// adding a message to one bill.
					if (destBill != null && !"A".equals(destBill.getString("billstatus"))) {
						String infoBillName = recBill.getDataEntityType().getDisplayName().getLocaleValue();
						String infoBillNumber = recBill.getString("billno");
						String targetNameLocal = MetadataServiceHelper.getDataEntityType(targetKey).getDisplayName().getLocaleValue();
						String billno = destBill.getString("billno");
						throw new KDBizException(ResManager.loadKDString(String.format(ResManager
								.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s。",
										"ValidateReclateOperation_1", "fi-cas-business"),
								infoBillNumber, infoBillName, destBill.getString("org.name"), billno, targetNameLocal, billno, targetNameLocal),
								"ValidateReclateOperation_0", "fi-cas-business"));
					}
				}
			}
		}
	}

	private void settleValidate(ExtendedDataEntity dataEntity) {
		DynamicObject recBill = dataEntity.getDataEntity();
		// Looks for settle records on either side of the settlement, with no extra filter; only
		// then is the unsettle service called.
		boolean exists = ArApSettleRecordCheck.isExistsSettlesByMain(
				"ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);

		boolean exists2 = ArApSettleRecordCheck.isExistsSettlesByAsst(
				"ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);

		if (exists || exists2) {
			// Unsettle check run by the fi/ap service "AutoUnSettleValidate"; only an
			// OperationResult that is not successful leads to a message.
			Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "AutoUnSettleValidate", "unSettleValidate",new Object[] { recBill });
			if (result != null) {
				String messages = ResManager.loadKDString("上游单据反写校验异常。", "WriteBackTaskHelper_0", "fi-cas-business");
				OperationResult operationResult = null;
				try {
					if (result instanceof OperationResult) {
						operationResult = (OperationResult) result;
					}
					if (operationResult == null) {
						return;
					}
					ValidateResultCollection validateResults = operationResult.getValidateResult();
					// The message falls back in order: the default text, then the first validate
					// result's message, then that result's first error-info message if there is
					// one.
					List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
					if (!operationResult.isSuccess()) {
						if (validateErrors.size() > 0) {
							List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
							messages = validateErrors.get(0).getMessage();
							if (allErrorInfo != null && allErrorInfo.size() > 0) {
								messages = allErrorInfo.get(0).getMessage();
							}
						}
					}
				} catch (Exception e) {
					// An exception while reading the result is only logged; a failed result still
					// adds whichever message was picked before the exception.
					logger.error("WriteBackResultDeal", e);
				}
				if (operationResult != null && !operationResult.isSuccess()) {
					addErrorMessage(dataEntity, messages);
				}
				return;
			}
		}
	}

	/**
	 * Returns the post check's result for the vouchers built from this bill, and adds their ids to
	 * voucherList.
	 */
	private boolean validataVoucher(DynamicObject recBill, List<Long> voucherList, Map<String, Map<String, Object>> systemParamsMap) {
		//是否生成凭证
		String orgId = recBill.getDynamicObject("org").getString("id");
		// The map is keyed by the org id as a string, the same key used for the draft parameter
		// map.
		Map<String, Object> orgMap = systemParamsMap.get(orgId);
		String cs114Param = (String)orgMap.get("cs114");
		// The voucher check only runs when the org's cs114 parameter is "1".
		if ("1".equals(cs114Param)) {
			Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
			if (vouchers == null || vouchers.size() == 0) {
				return Boolean.FALSE;
			}
			// Ids are added before the post check, so they reach PARA_VOUCHERIDS whatever the
			// check returns.
			voucherList.addAll(vouchers);

			//凭证是否过账
			return VoucherBookHelper.checkVoucherIsPost(vouchers);
		}
		return Boolean.FALSE;
	}
}
