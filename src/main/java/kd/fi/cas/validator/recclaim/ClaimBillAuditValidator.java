/*
 * Checks a batch of claim bills before they are audited. It first locks every referenced claim
 * notice number. It then reads the notices' unclaimed amounts, the per-organization system
 * parameters and the matching claim-center bills, each fetched once for the whole batch. Each bill
 * then gets a series of checks against that shared data: lock result, required detail rows, notice
 * existence and status for the claim type, write-off cancellation, fee rows, payer consistency,
 * and finally whether the claimed total exceeds the unclaimed amount. The locked keys stay in a
 * field so code outside this validator can read them after validate has run.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

/**
 * description:认领处理审核校验
 */
public class ClaimBillAuditValidator extends AbstractValidator {

    /**
     * Receives the claim numbers that batchLock managed to lock; the initial capacity of 2 is only
     * a sizing hint and does not limit the set.
     */
    private Set<String> successLatKeys = new HashSet<>(2);

    /**
     * Returns the live field rather than a copy, so its contents reflect the most recent validate
     * call.
     */
    public Set<String> getSuccessLatKeys() {
        return successLatKeys;
    }

    @Override
    public void validate() {
        //获取锁标识
        DataLocker dataLocker = new DataLocker();
        // Collecting into a set means several bills that share one claim number produce a single
        // lock request and a single query key.
        Set<String> claimNoSet = Arrays.stream(this.dataEntities).map(entity -> {
            DynamicObject claimData = entity.getDataEntity();
            return claimData.getString("claimno");
        }).collect(Collectors.toSet());
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // The same claim-number set is passed with both result sets; afterwards failedLatKeys is
        // what decides whether a bill is rejected outright. Nothing in this method releases the
        // locks.
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimannounce", "ClaimBillClaimAuditOp");
        // Maps notice billno to its unclaimed amount; a claim number with no matching notice row
        // simply has no entry and is treated as zero in the excess check.
        Map<String, BigDecimal> unClaimAmountMap = new HashMap<>(claimNoSet.size());
        QFilter qFilter = new QFilter("billno", "in", claimNoSet);
        DataSet ds = QueryServiceHelper.queryDataSet("queryClaimAnnounce", "cas_claimannounce",
                "billno,unclaimamount", qFilter.toArray(), "");
        while (ds.hasNext()) {
            Row row = ds.next();
            unClaimAmountMap.put(row.getString("billno"), row.getBigDecimal("unclaimamount"));
        }
        ds.close();
        // Parameters are fetched once per distinct organization instead of once per bill; the map
        // is keyed by the org id as a string, which is how it is looked up further down.
        List<Long> orgIds = Arrays.stream(this.dataEntities).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);

        QFilter billnoQf = new QFilter("billno", "in", claimNoSet);
        String selectProp = "id,billno,claimstatus,recpaytype,paymenttype,recpayer,sourceid,currency,sourcetype,businesstype,partconfirmflag,isaddfee,"
                + "entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.e_corebillno,"
                + "entryentity.e_receivableamt,entryentity.e_billstatus";
        // Only the listed fields are loaded, so any property read from these bills must appear in
        // selectProp. toMap requires billno to be unique among the loaded bills and throws
        // IllegalStateException on a duplicate.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", selectProp, new QFilter[] { billnoQf });
        Map<String, DynamicObject> billNo_claimCenterBill = Arrays.stream(bills).collect(Collectors.toMap(entity -> entity.getString("billno"), Function.identity()));
        // Grouping the whole batch by claim number lets the excess check add up every bill in this
        // batch that claims against the same notice.
        Map<String, List<ExtendedDataEntity>> claimDataMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(entity -> entity.getDataEntity().getString("claimno")));
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            // A bill whose claim number could not be locked gets only the lock error; none of the
            // other checks run for it.
            if (failedLatKeys.contains(claimno)) {
                String msg = String.format(ResManager.loadKDString("认领通知单“%1$s”获取锁失败，请稍后再试。", "ClaimBillAuditValidator_1", "fi-cas-opplugin", new Object[0]), claimno);
                this.addMessage(data, msg, ErrorLevel.Error);
            } else {
                // 校验认领明细体必录
                BigDecimal payAmountForCheck = claimData.getBigDecimal("payamount");
                // A non-zero payamount marks a payment claim whose rows live in payentity; zero
                // means a receipt claim using entryentity. For example, payamount 0 selects
                // entryentity.
                boolean isPayClaim = payAmountForCheck.compareTo(BigDecimal.ZERO) != 0;
                String entryKey = isPayClaim ? "payentity" : "entryentity";
                DynamicObjectCollection currencyNewCol = claimData.getDynamicObjectCollection(entryKey);
                // Missing rows add an error but validation goes on, so one bill can collect
                // several errors; later steps that use currencyNewCol guard against null.
                if (currencyNewCol == null || currencyNewCol.size() < 1) {
                    String msg = isPayClaim ? ResManager.loadKDString("请填写认领单，付款认领明细数据。", "ClaimBillAuditValidator_2",
                            "fi-cas-opplugin", new Object[0])
                            : ResManager.loadKDString("请填写认领单，收款认领明细数据。", "ClaimBillSubmitValidator_1",
                                    "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                // 判断当前的认领通知单是否存在
                DynamicObject cas_claimnoticebill = billNo_claimCenterBill.get(claimno);
                // No claim-center bill with this number is read as a cancelled notice, and every
                // remaining check depends on that bill, so they are all skipped.
                if (EmptyUtil.isEmpty(cas_claimnoticebill)) {
                    String msg = ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillSubmitValidator_5", "fi-cas-opplugin",
                            new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                } else {
                    String claimtype = claimData.getString("claimtype");
                    String claimstatus = cas_claimnoticebill.getString("claimstatus");
                    // A plain claim is accepted only while the notice is waiting, partly claimed
                    // or fully claimed.
                    if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                        if (!(ClaimStatusEnum.WAIT.getValue().equals(claimstatus))
                                && !(ClaimStatusEnum.PART.getValue().equals(claimstatus))
                                && !(ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))) {
                            String msg = ResManager.loadKDString(
                                    "请注意，通知单只能为待认领、部分认领或已认领状态，否则无法审核认领单。如遇此情况，请进行申诉处理。",
                                    "ClaimBillSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    // For a change bill, partconfirmflag on the notice widens the allowed statuses
                    // from confirmed or changing to also include partly and fully claimed.
                    if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())) {
                        if (cas_claimnoticebill.getBoolean("partconfirmflag")) {
                            if (!(ClaimStatusEnum.SURE.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.CHANGE.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.PART.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))) {
                                String msg = ResManager.loadKDString("认领通知单不为部分认领、已确认、变更中的状态，无法审核变更单。",
                                        "ClaimBillSubmitValidator_28", "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        } else {
                            if (!(ClaimStatusEnum.SURE.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.CHANGE.getValue().equals(claimstatus))) {
                                String msg = ResManager.loadKDString("认领通知单不为已确认、变更中的状态，无法审核变更单。",
                                        "ClaimBillSubmitValidator_8", "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }
                    // Appeal and adjust bills follow the same pattern as change bills, with the
                    // appealing status taking the place of the changing status.
                    if (StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())
                            || StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue())) {
                        if (cas_claimnoticebill.getBoolean("partconfirmflag")) {
                            if (!(ClaimStatusEnum.SURE.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.APPEAL.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.PART.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))) {
                                String msg = ResManager.loadKDString("通知单不为部分认领、已确认、申诉中，无法审核申诉单。",
                                        "ClaimBillSubmitValidator_29", "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        } else {
                            if (!(ClaimStatusEnum.SURE.getValue().equals(claimstatus))
                                    && !(ClaimStatusEnum.APPEAL.getValue().equals(claimstatus))) {
                                String msg = ResManager.loadKDString("通知单不为已确认、申诉中，无法审核申诉单。",
                                        "ClaimBillSubmitValidator_9", "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }
                    // 变更单、申诉单、调整单需要校验核销信息是否删除
                    boolean isCheckWriteOff = StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())
                            || StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())
                            || StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue());
                    // Only change, appeal and adjust bills are checked; claimCenterCancelVerify
                    // returning false is reported as a failed write-off cancellation.
                    if (isCheckWriteOff) {
                        boolean result = ClaimWriteOffHelper.claimCenterCancelVerify(cas_claimnoticebill);
                        if (!result) {
                            this.addMessage(data,
                                    ResManager.loadKDString("收款认领取消核销校验失败。", "RecClaimCancelAccountValidator_4",
                                            "fi-cas-opplugin", new Object[0]),
                                    ErrorLevel.Error);
                        }
                    }
                    // 判断认领通知单是否补充了手续费
                    if (!StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())
                            && !StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())) {
                        // This fee check runs for every claim type except change and appeal. When
                        // the notice already has a fee added, every row must carry a zero e_fee.
                        // Only the first offending row is reported, with a 1-based index, and the
                        // loop then stops. For example, fees 0 and 5 produce a message naming row
                        // 2.
                        boolean isAddFee = cas_claimnoticebill.getBoolean("isaddfee");
                        if (isAddFee && currencyNewCol != null) {
                            int entryRowIndex = 1;
                            for (DynamicObject entryRow : currencyNewCol) {
                                if (entryRow.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                                    String msg = String.format(
                                            ResManager.loadKDString(
                                                    "通知单已补充手续费。第%s行手续费金额必须为0，请删除此认领单并重新认领。",
                                                    "ClaimBillSaveValidator_3", "fi-cas-opplugin", new Object[0]),
                                            entryRowIndex);

                                    this.addMessage(data, msg, ErrorLevel.Error);
                                    break;
                                }
                                entryRowIndex++;
                            }
                        }
                    }
                    // This reads the same field as payAmountForCheck; zero again identifies a
                    // receipt claim.
                    BigDecimal payAmount = claimData.getBigDecimal("payamount");
                    boolean isAppealOrChange = StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())
                            || StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue());
                    // 变更单，申诉单，付款的认领单可以忽略
                    if (!isAppealOrChange) {
                        // The consistency check applies only to receipt claims that are neither
                        // appeal nor change, and only when the notice is partly or fully claimed.
                        // If claimConfirmConsistent returns true, the check is skipped entirely.
                        // Otherwise the payment type and the payer on the bill must match the
                        // notice.
                        if ((ClaimStatusEnum.PART.getValue().equals(claimstatus)
                                || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))
                                && payAmount.compareTo(BigDecimal.ZERO) == 0) {
                            String paymenttype = cas_claimnoticebill.getString("paymenttype");
                            String recpayer = cas_claimnoticebill.getString("recpayer");
                            String paymenttypeStr = claimData.getString("paymenttype");
                            String recpayerDy = claimData.getString("recpayer");
                            if (!ExtendConfigHelper.claimConfirmConsistent()
                                    && (!StringUtils.equals(paymenttypeStr, paymenttype)
                                    || !StringUtils.equals(recpayerDy, recpayer))
                            ) {
                                String msg = ResManager.loadKDString(
                                        "认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致",
                                        "ClaimBillSubmitValidator_3",
                                        "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }
                    // 判断认领单金额是否大于 通知单的未认领总额
                    Long orgId = claimData.getDynamicObject("org").getLong("id");
                    // Parameter cs120 is read per organization. When it is true, the excess check
                    // below is skipped, so over-claiming is allowed for that organization.
                    Boolean isExcess = (Boolean) orgParams.get(String.valueOf(orgId)).get("cs120");
                    if (!isExcess &&
                            StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                        //  如果认领金额> 未认领则提示用户
                        String businessType = claimData.getString("businesstype");
                        // The bill's own total comes from e_payactamt on payentity for PAY bills,
                        // or from e_actamt on entryentity for REC and RECTICKET bills. Any other
                        // business type adds nothing.
                        BigDecimal sumActamt = BigDecimal.ZERO;
                        if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                            DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("payentity");
                            for (DynamicObject dynamicObject : entryEntity) {
                                BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                                sumActamt = sumActamt.add(e_payActAmt);
                            }
                        } else {
                            if (BusinessTypeEnum.REC.getValue().equals(businessType)
                                    || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                                DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                                for (DynamicObject dynamicObject : entryentity) {
                                    BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                                    sumActamt = sumActamt.add(e_actamt);
                                }
                            }
                        }
                        // The other bills in this batch with the same claim number are added in as
                        // well, whatever their claim type; the current bill is recognized by its
                        // billno and skipped so it is not counted twice.
                        List<ExtendedDataEntity> claimDataList = claimDataMap.get(claimData.getString("claimno"));
                        if (null != claimDataList && claimDataList.size() > 0) {
                            for (ExtendedDataEntity extendedDataEntity : claimDataList) {
                                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                                if (claimData.getString("billno").equals(dataEntity.getString("billno"))) {
                                    continue;
                                }
                                String busType = dataEntity.getString("businesstype");
                                if (BusinessTypeEnum.PAY.getValue().equals(busType)) {
                                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("payentity");
                                    for (DynamicObject dynamicObject : entryEntity) {
                                        BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                                        sumActamt = sumActamt.add(e_payActAmt);
                                    }
                                } else if (BusinessTypeEnum.REC.getValue().equals(busType)
                                        || BusinessTypeEnum.RECTICKET.getValue().equals(busType)) {
                                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject dynamicObject : entryentity) {
                                        BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                                        sumActamt = sumActamt.add(e_actamt);
                                    }
                                }
                            }
                        }
                        // Without a notice row the unclaimed amount stays zero, so any non-zero
                        // claimed total fails the check.
                        BigDecimal unClaimAmount = BigDecimal.ZERO;
                        if (unClaimAmountMap.get(claimno) != null) {
                            unClaimAmount = unClaimAmountMap.get(claimno);
                        }
                        // Magnitudes are compared, so negative amounts are handled the same as
                        // positive ones. For example, a claimed total of 120 against 100 unclaimed
                        // gives a difference of 20 and raises the error, while a total of 100
                        // gives 0 and passes.
                        BigDecimal diff = sumActamt.abs().subtract(unClaimAmount.abs());
                        if (diff.compareTo(BigDecimal.ZERO) > 0) {
                            String msg = ResManager.loadKDString(
                                    "该认领通知单存在其它的已审核认领处理单，本次认领金额大于实际的未认领金额，请确认。",
                                    "ClaimBillAuditValidator_0",
                                    "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }

}
