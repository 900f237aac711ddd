/*
 * Checks whether each payment bill may have its payment cancelled, and adds an error for every
 * rule it breaks, so one bill can collect several messages. Data that the rules share is fetched
 * in batches before the first loop: payer account ids, downstream target bills and locked ids.
 * That loop runs the per-bill checks and collects bill ids. Two queries then load settle records
 * that have vouchers and the hotaccount flags. A second loop over the same entities reports those
 * results.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单取消付款 限制
 *
 */
public class PaymentCancelPayValidator extends AbstractValidator {
    /**
     * 来源单据类型或付款业务类型在此列表中的单据不做内部账户校验
     */
    private static final List<String> SOURCE_OR_PAYMENT_TYPE = Arrays.asList("fca_transupbill",
            "fca_transdownbill", "bei_intelpay", "216",
            "212");

    @Override
    public void validate() {
        // paymentBillPks holds only bills whose entries have a positive settled amount.
        // paymentBillIds holds every bill.
        List<Long> paymentBillPks = new LinkedList<>();
        List<Long> paymentBillIds = new LinkedList<>();
        // Distinct ids of the payer bank accounts on all bills; bills with no payer account are
        // skipped. The parallel stream is safe to use here because the results are collected into
        // a set.
        Set<Long> acctIds = Arrays.stream(this.dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id"))
                .collect(Collectors.toSet());
        // One batched lookup, so the loop only needs a set membership test for each bill.
        Set<Long> ifmAccIds = PayBillCrossHelper.getIfmAccIds(acctIds);
        List<String> ids = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        // Keyed by payment bill id, then by downstream bill type, then a set of ids. Only
        // ifm_payacceptancebill targets are requested. Each string id is parsed as a Long, so a
        // non-numeric id would throw here.
        Map<Long, Map<String, Set<Long>>> targetMaps = CasBotpHelper.getTargetBillIdMap("cas_paybill",
                ids.stream().map(Long::parseLong).collect(Collectors.toList()), null,
                Stream.of("ifm_payacceptancebill").collect(Collectors.toSet()), true);
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        // The lock check applies unless the option variable isLock is exactly "true".
        String isLock = "false";
        if (getOption().containsVariable("isLock")) {
            isLock = getOption().getVariableValue("isLock");
        }

        for (ExtendedDataEntity data : dataEntities) {
            // A bill with any ifm_payacceptancebill target gets this error.
            if (!targetMaps.isEmpty() && targetMaps.containsKey(data.getDataEntity().getLong("id"))) {
                Map<String, Set<Long>> thisTargetMaps = targetMaps.get(data.getDataEntity().getLong("id"));// 下游单据类型-单据id集合
                if (!thisTargetMaps.isEmpty() && thisTargetMaps.containsKey("ifm_payacceptancebill")) {
                    this.addErrorMessage(data, ResManager.loadKDString("已提交内部结算受理，不允许取消付款。",
                            "PaymentCancelPayValidator_30", "fi-cas-opplugin"));
                }
            }
            // Uses the lockedIds fetched before the loop; this check is skipped when the caller
            // sets isLock to "true".
            if (!"true".equals(isLock) && lockedIds.contains(data.getDataEntity().getString("id"))) {
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5",
                        "fi-cas-opplugin");
                addMessage(data, error, ErrorLevel.Error);
            }

            DynamicObject payerAcctBank = data.getDataEntity().getDynamicObject("payeracctbank");
            //校验付款账户状态，已销户不允许取消付款
            if (EmptyUtil.isNoEmpty(payerAcctBank) && "closed".equals(payerAcctBank.getString("acctstatus"))) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款。", "PaymentCancelPayValidator_4", "fi-cas-opplugin"));
            }
            //来源单据类型或付款业务类型在列表中的单据不校验内部账户
            boolean isCheck = true;
            String source = data.getDataEntity().getString("sourcebilltype");
            DynamicObject paymenttype = data.getDataEntity().getDynamicObject("paymenttype");
            // Either match disables the internal-account check. For example, sourcebilltype
            // "bei_intelpay" sets isCheck to false whatever the account is.
            if (SOURCE_OR_PAYMENT_TYPE.contains(source) || SOURCE_OR_PAYMENT_TYPE.contains(paymenttype.getString("biztype"))) {
                isCheck = false;
            }
            // All four conditions must hold: the check is enabled, the payer account is present,
            // its id is in ifmAccIds, and paymentIdentify accepts the bill.
            if (isCheck && payerAcctBank != null && ifmAccIds.contains(payerAcctBank.getLong("id")) &&
                    PaymentBillPluginHelper.paymentIdentify(data.getDataEntity())) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("内部账户不允许取消付款。", "PaymentCancelPayValidator_3", "fi-cas-opplugin"));
            }
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("entry");
            // Sums only positive e_settledamt values. Entries of 100, -30 and 0 give 100. If no
            // entry is positive, orElse gives ZERO.
            BigDecimal settleAmt = entrys.stream().filter(o -> o.getBigDecimal("e_settledamt").compareTo(BigDecimal.ZERO) > 0)
                    .map(o -> o.getBigDecimal("e_settledamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (settleAmt.compareTo(BigDecimal.ZERO) > 0) {
                // Only these bills are later checked for settle records that have vouchers.
                paymentBillPks.add((Long) data.getBillPkId());
            }
            paymentBillIds.add((Long) data.getBillPkId());
        }

        // A bill counts here if it appears on either the main side or the asst side of an
        // ap_settlerecord row with isvoucher = 1.
        Set<Long> paymentPksWithSettleRecordsVouchered = new HashSet<>();
        // The settle-record queries are skipped when no bill has a positive settled amount.
        if (!paymentBillPks.isEmpty()) {
            QFilter otherFilter = new QFilter("isvoucher", "=", "1");
            List<Long> mainBillIds = ArApSettleRecordCheck.getBillIdsByMain("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), otherFilter);
            List<Long> asstBillIds = ArApSettleRecordCheck.getBillIdsByAsst("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), otherFilter);
            paymentPksWithSettleRecordsVouchered.addAll(mainBillIds);
            paymentPksWithSettleRecordsVouchered.addAll(asstBillIds);
        }

        // 查询单据标记
        Map<Long, String> payMap = new HashMap<>(paymentBillIds.size());
        // 拿到单据的红冲标记
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_paybill",
                "id,hotaccount",
                new QFilter[]{new QFilter("id", "in", paymentBillIds)},
                null)) {
            // Maps each bill id to its hotaccount value as stored in cas_paybill.
            while (ds.hasNext()) {
                Row row = ds.next();
                payMap.put(row.getLong("id"), row.getString("hotaccount"));
            }
        }

        // Second pass, which reports results from the batch queries above.
        for (ExtendedDataEntity data : dataEntities) {
            Long billPkId = (Long) data.getBillPkId();
            // 如果单据对应的结算记录已经生成凭证，不能取消付款
            if (paymentPksWithSettleRecordsVouchered.contains(billPkId)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("付款单对应的结算记录已经生成凭证，不能取消付款。", "PaymentCancelPayValidator_0", "fi-cas-opplugin"));
            }
            // 发生过红冲业务的单据不支持取消付款
            String hotaccount = payMap.get(billPkId);
            // A bill that is missing from payMap has a null hotaccount, matches neither value, and
            // gets no error.
            if (HotAccountEnum.HOTBILL.getValue().equals(hotaccount) || HotAccountEnum.HOTEDBILL.getValue().equals(hotaccount)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("付款单已发生红冲业务，无法取消付款。", "PaymentCancelPayValidator_1", "fi-cas-opplugin"));
            }
        }
    }

}
