/*
 * Gates the confirm-payment operation on payment bills. It first takes a mutex lock on each bill,
 * unless the onlyvalidate variable is true. Bills it could not lock get an error and are dropped.
 * The locked bills (every bill in a validate-only run) are reloaded by id, and the per-org
 * parameters, init status, voucher state and closed-account flags are fetched in batches. Each
 * reloaded bill is then checked against status, channel, entrust org, draft settings, account and
 * voucher rules. succLockSet is shared between validate and releaseLock: it holds every id locked
 * in this run until releaseLock is called, which releases them and empties the set.
 */
package kd.fi.cas.opplugin.overdraft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.botp.enums.SettleMentTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 确认付款单操作校验
 */
public class PaymentPayPreValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PaymentPayPreValidator.class);
    /**
     * Settlement types for which a bei payment channel does not produce the bank-enterprise error
     * in validate.
     */
    private static final Set<String> SETTLEMENT_TYPES = Stream
            .of(SettleMentTypeEnum.PROMISSORY.getValue(),
                    SettleMentTypeEnum.CHECK.getValue(),
                    SettleMentTypeEnum.DRAFT.getValue(),
                    SettleMentTypeEnum.BUSINESS.getValue(),
                    SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());
    /**
     * 本次执行成功的集合
     * 用于后续释放成功加锁的数据
     */
    private Set<String> succLockSet = new HashSet<>();

    /**
     * Locks the given bills under the cas_paybill entity and the paylockcas_paybill type. When
     * onlyvalidate is "true" nothing is locked and succLockSet is left unchanged. The variable
     * defaults to "false" when absent.
     */
    private void acquireLock(List<Object> ids) {
		if (!Boolean.parseBoolean(this.getOption().getVariableValue("onlyvalidate", "false"))) {
			List<String> billIds = ids.stream().map(id -> id.toString()).collect(Collectors.toList());

			// 加锁失败的提示信息
			StringJoiner errorMsg = new StringJoiner(";");

			try {
				// 批量加锁，记录加锁成功的ID
				String billType = "paylockcas_paybill";
				// The result maps each string id to whether its lock was obtained. Only true
				// entries are recorded, so a false value or a missing key counts as not locked.
				Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billIds, "cas_paybill", billType);
				Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Boolean> next = iterator.next();
					String key = next.getKey();
					if (Boolean.TRUE.equals(next.getValue())) {
						succLockSet.add(key);
					}
				}
			} catch (Exception e1) {
				logger.error("to get lock Exception is:", e1);
				// errorMsg only gets text in this catch, so the check below throws only when the
				// batch request itself failed. Ids that simply failed to lock are reported per
				// bill by validate.
				errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。", "ReceivErrorCode_33", "fi-cas-business", new Object[0]));
			}
			if (errorMsg.length() > 0) {
				throw new KDBizException(errorMsg.toString());
			}
		
		}
	}
    /**
     * 批量释放锁
     */
    public void releaseLock() {
        // Nothing is released when no lock was taken in this run.
        if (EmptyUtil.isEmpty(succLockSet)) {
            return;
        }
        try {
            String billType = "paylockcas_paybill";
            List<String> listRelease = new ArrayList<>(succLockSet);
            MutexServiceHelper.batchRelease(listRelease, "cas_paybill", billType);
        } catch (Exception e1) {
            logger.error("pay eror is:", e1);
            // A release failure is logged and turned into a KDBizException with the
            // confirm-payment failure message.
            throw new KDBizException(ResManager.loadKDString("确认付款失败。", "ReceivErrorCode_31", "fi-cas-business", new Object[0]));
        } finally {
            // The set is cleared even on failure, so a second call does not try to release the
            // same ids again.
            succLockSet.clear();
        }
    }

    @Override
    public void validate() {
        // Primary keys of the passed entities, in entity order. They drive both locking and the
        // reload below.
        List<Object> payBillIds = Arrays.stream(dataEntities)
                .filter(Objects::nonNull)
                .map(o -> o.getDataEntity().getPkValue())
                .collect(Collectors.toList());
        acquireLock(payBillIds);
        // A validate-only run takes no locks, so no bill counts as locked elsewhere.
        boolean onlyValidate = Boolean.parseBoolean(this.getOption().getVariableValue("onlyvalidate", "false"));
        Arrays.stream(this.dataEntities).forEach(o -> {
            // Lock keys are strings, so the primary key is compared through toString.
            if (!onlyValidate && !succLockSet.contains(o.getDataEntity().getPkValue().toString())) {
                this.addErrorMessage(o, ResManager.loadKDString("单据已被锁定，请稍后再试。", "PaymentPayPreValidator_11",
                        "fi-cas-opplugin", new Object[0]));
            }
        });
        // Keeps only the locked ids, or all in a validate-only run. For example, with ids 1, 2 and
        // 3 and locks on 1 and 3, bill 2 already has its error and only 1 and 3 are reloaded.
        payBillIds = payBillIds.stream().filter(id -> onlyValidate || succLockSet.contains(id.toString())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(payBillIds)) {
            return;
        }

        // The checks below read these freshly loaded objects, not the entities passed in.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // Maps each primary key back to its entities so errors land on the matching entity.
        // validate(payBill, ...) uses the first one.
        Map<Object, List<ExtendedDataEntity>> relationMapping = Arrays.stream(dataEntities)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getDataEntity().getPkValue()));
        Set<Long> orgIdList = Arrays.stream(payBills)
                .filter(c -> c.getDynamicObject("org") != null)
                .map(c -> c.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // The per-org cs122 value, keyed by org id string, becomes isDraftFlag for each bill.
        Map<String, Object> isDraftFlagMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdList), "cs122");
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);
        // Ids of bills that VoucherBookHelper reports as having a voucher not yet submitted. These
        // bills are blocked below.
        Set<Long> notSubmitVoucherIds = VoucherBookHelper.batchCheckVoucherNotSubmit(payBillIds, "cas_paybill");
        // Bills with no payer bank account or an empty account id are left out of the
        // closed-account lookup.
        Set<Long> accBankIds = Arrays.stream(payBills).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("payeracctbank")) && EmptyUtil.isNoEmpty(Long.valueOf(d.getDynamicObject("payeracctbank").getLong("id"))))
                .map(d -> d.getDynamicObject("payeracctbank").getLong("id")).collect(Collectors.toSet());
        Map<Long, Boolean> closedMap = AccountBankHelper.isBatchClosed(accBankIds);
        for (DynamicObject payBill : payBills) {
            this.validate(payBill, relationMapping, orgInitMap, isDraftFlagMap, closedMap, notSubmitVoucherIds);
        }

    }

    /**
     * Runs all per-bill checks and adds each failure as a separate message, so one bill can
     * collect several errors. A bill that is neither audited nor in drafting status gets only the
     * status error; no other check runs for it.
     */
    private void validate(DynamicObject payBill,
                          Map<Object, List<ExtendedDataEntity>> relationMapping,
                          Map<String, DynamicObject> orgInitMap,
                          Map<String, Object> isDraftFlagMap,
                          Map<Long, Boolean> closedMap,
                          Set<Long> notSubmitVoucherIds)
            throws KDException {
        ExtendedDataEntity dataEntity = relationMapping.get(payBill.getPkValue()).get(0);
        Map<String, String> param = this.getOption().getVariables();
        String billStatus = payBill.getString("billstatus");
        // Empty string when there is no settle type, so the SETTLEMENT_TYPES test below treats the
        // bill as outside the set.
        String settlementtype = EmptyUtil.isEmpty(payBill.getDynamicObject("settletype")) ? "" : payBill.getDynamicObject("settletype").getString("settlementtype");
        if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())
                && !billStatus.equals(BillStatusEnum.DRAFTING.getValue())) {
            this.addErrorMessage(dataEntity, new PaymentErrorCode().STATUS_CANNOT_PAY().getMessage());
        } else {
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(payBill) ? true : false;
            DynamicObject innerAccount = payBill.getDynamicObject("inneraccount");
            // A linkage payment with an inner account is sent to internal settlement. Because of
            // the else-if, such a bill never also gets the bank-enterprise message.
            if (isLinkagePayment && innerAccount != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与结算中心相关的联动支付，请提交内部结算。",
                        "PaymentPayPreValidator_6", "fi-cas-opplugin", new Object[0]));
            } else if ("bei".equals(payBill.getString("paymentchannel")) && !SETTLEMENT_TYPES.contains(settlementtype) && PaymentBillPluginHelper.paymentIdentify(payBill)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联。请提交银企付款。",
                        "PaymentPayPreValidator_1", "fi-cas-opplugin", new Object[0]));
            }

            // A bill with an entrust org cannot be confirmed here.
            if (!CasHelper.isEmpty(payBill.get("entrustorg"))) {
                this.addErrorMessage(dataEntity, new PaymentErrorCode().WT_NOT_PAY().getMessage());
            }

            DynamicObject org = payBill.getDynamicObject("org");
            DynamicObject orgInit = orgInitMap.get(org.getString("id"));
            // Adds the not-initialized message, built from the org's localized name, when the
            // org's system status is not init-enabled.
            if (org == null || !SystemStatusCtrolHelper.isInitEnable(orgInit)) {
                addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
            boolean isPushArAp = false;

            // Stays false when the bill has no org.
            boolean isDraftFlag = false;
            if (org != null) {
                isDraftFlag = SystemParameterHelper.getBoolean(isDraftFlagMap.get(org.getPkValue().toString()));
            }
            DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
            // True when the bill has draft entries and at least one of them has an rptype other
            // than "paybill".
            boolean isAllowCheck = !EmptyUtil.isEmpty(draftbills) && !this.isAllPayDrafBill(draftbills);
            // The draft settlement checks run only when the option variables are empty or lack
            // draftbillno.
            if (EmptyUtil.isEmpty(param) || !param.containsKey("draftbillno")) {
                // With the org's draft flag on, a bill that needs a selected draft, and no
                // draftids in the variables, the bill is rejected as part of a batch.
                if (isDraftFlag && PaymentBillPluginHelper.needSelectedDraft(payBill) && param != null && param.get("draftids") == null) {
                    String msg = ResManager
                            .loadKDString("结算方式类别为汇票或支票或本票的付款单不支持批量确认付款，请选择单笔数据进行确认付款。",
                                    "PaymentPayPreValidator_2", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, msg);
                } else if (!isDraftFlag || isAllowCheck) {
                    String key = DraftHelper.getKey(payBill.get("settletype"));
                    String msg = this.getWarnMesg(payBill, key, "cas_paybill");
                    // The message is added only when both the key and the message are non-empty.
                    if (!CasHelper.isEmpty(key) && !CasHelper.isEmpty(msg)) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            if (null != accountBank) {
                // closedMap was built from the same payer bank ids and is read by that id.
                if (closedMap.get(accountBank.getLong("id"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。",
                            "PaymentPayPreValidator_3", "fi-cas-opplugin", new Object[0]), accountBank.getString("number")));
                }
            }

            if (notSubmitVoucherIds.contains(payBill.getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("凭证冲销未完成，无法确认付款。",
                        "PaymentPayPreValidator_4", "fi-cas-opplugin", new Object[0]));
            }
            // Compares actpayamt with the entry amount e_actamt through CheckUtils, which throws with
            // a message when they differ.
            CheckUtils.checkAmtEqualEAmt(payBill, "actpayamt", "e_actamt");

            // Runs the PAYVALIDATE write-back check for this bill with PaymentDisposeConsumer.
            WriteBackValidateHelper.writeBackValidate(payBill, WriteBackOperateEnum.PAYVALIDATE, PaymentDisposeConsumer.class);
        }
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setOperationName(ResManager.loadKDString("确认付款", "PaymentPayPreValidator_5", "fi-cas-opplugin", new Object[0]));
    }

    /**
     * Returns an empty string when the key is empty, when the draft-side parameter for the key is
     * off, or, for cas_paybill, when actpayamt is negative or every draft entry has rptype
     * "paybill". Otherwise it lists the types switched on by isdraft, ischeck and
     * ispromissorynote.
     */
    private String getWarnMesg(DynamicObject payBill, String key, String entity) {
        String msg = "";
        if (!CasHelper.isEmpty(key)) {
            long orgId = (Long) payBill.getDynamicObject("org").getPkValue();
            boolean isOpen = false;
            List<String> typeList = new ArrayList<>(3);
            isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, key);
            if (!isOpen) {
                return "";
            } else if ("cas_paybill".equals(entity) && (BigDecimal.ZERO.compareTo(payBill.getBigDecimal("actpayamt")) > 0 ||
                    this.isAllPayDrafBill(payBill.getDynamicObjectCollection("draftbill")))) {
                return "";
            } else {
                boolean isDraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
                boolean isCheck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
                boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
                if (isDraft) {
                    typeList.add(ResManager.loadKDString("汇票", "PaymentPayPreValidator_7", "fi-cas-opplugin",
                            new Object[0]));
                }

                if (isCheck) {
                    typeList.add(ResManager.loadKDString("支票", "PaymentPayPreValidator_8", "fi-cas-opplugin",
                            new Object[0]));
                }

                if (ispromissorynote) {
                    typeList.add(ResManager.loadKDString("本票", "PaymentPayPreValidator_9", "fi-cas-opplugin",
                            new Object[0]));
                }

                // The enabled type names are joined with ", ". For example, isdraft and ischeck on
                // give "汇票, 支票". With none on, the message is still built, with an empty list.
                msg = String.format(ResManager.loadKDString("结算方式类别为%s的付款单不支持确认付款。",
                        "PaymentPayPreValidator_10", "fi-cas-opplugin", new Object[0]), String.join(", ", typeList));
                return msg;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns false for a null or empty collection. It returns true only when every entry's
     * fbasedataid has rptype "paybill" and stops at the first entry that does not. For example,
     * entries with rptype paybill then receivebill give false.
     */
    private boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        if (draftBills != null && !draftBills.isEmpty()) {
            Iterator iterator = draftBills.iterator();
            DynamicObject draftBill;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                draftBill = (DynamicObject)iterator.next();
            } while("paybill".equals(((DynamicObject)draftBill.get("fbasedataid")).getString("rptype")));

            return false;
        } else {
            return false;
        }
    }
}
