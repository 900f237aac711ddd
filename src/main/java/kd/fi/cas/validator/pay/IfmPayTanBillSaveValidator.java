/*
 * Runs after a list of other validators. Payment bills those validators rejected are dropped
 * unless the ignorewarn option is true, and the rest are pushed to ifm_payacceptancebill bills
 * through CasBotpHelper. The pushed bills are then saved with the onlyvalidate option set. Save
 * errors on a pushed bill are routed back to its source payment bill through sourcebillid, and
 * every pushed bill without an error is appended to the caller-supplied payTanBills list, which is
 * this validator's output. The validators passed to the constructor must already have run, because
 * their failed entities are read here.
 */
package kd.fi.cas.validator.pay;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 单据 :  付款单
 * 下推内部结算受理单（ifm_payacceptancebill）并校验其保存
 */
public class IfmPayTanBillSaveValidator extends AbstractValidator {

    /**
     * Caller-owned list that receives the pushed bills; it must be mutable because addAll is
     * called on it.
     */
    private List<DynamicObject> payTanBills;

    /**
     * Validators whose failures decide which payment bills are pushed; when empty, all bills are
     * pushed.
     */
    private List<AbstractValidator> validators;

    public IfmPayTanBillSaveValidator(List<AbstractValidator> validatorList, List<DynamicObject> payTanBillList) {
        this.validators = validatorList;
        this.payTanBills = payTanBillList;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] validateDataEntities;
        if (EmptyUtil.isNoEmpty(validators)) {
            // ignorewarn is false when the option is absent. When it is true, bills rejected by
            // the other validators are still pushed.
            boolean ignoreWarn = Boolean.parseBoolean(this.getOption().getVariableValue("ignorewarn", String.valueOf(false)));
            Set<Long> validateErrorIdSet;
            if (ignoreWarn) {
                validateErrorIdSet = new HashSet<>(16);
            } else {
                // Failed bills are identified by id, collected across all the validators.
                validateErrorIdSet =
                        validators.stream()
                                .map(AbstractValidator::getFalseDataEntities)
                                .flatMap(Collection::stream)
                                .map(v -> v.getDataEntity().getLong("id"))
                                .collect(Collectors.toSet());
            }
            // 过滤校验失败的单据
            validateDataEntities = Arrays.stream(dataEntities).filter(v -> !validateErrorIdSet.contains(v.getDataEntity().getLong("id"))).toArray(ExtendedDataEntity[]::new);
        } else {
            validateDataEntities = dataEntities;
        }
        if (EmptyUtil.isEmpty(validateDataEntities)) {
            return;
        }
        // Maps each payment bill's id to its entity so save errors can be attached back; when two
        // entities share an id, the first one wins.
        Map<Long, ExtendedDataEntity> idAndExtendedDataMap = Arrays.stream(validateDataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (o1, o2) -> o1, HashMap::new));
        // 下推生成内部结算受理单
        DynamicObject[] payTanBillArray = CasBotpHelper.pushs(Arrays.stream(validateDataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new), "ifm_payacceptancebill");
        //付款处理单srcBill id 和 下推生成 付款受理单
        Map<Long, DynamicObject> payIdAndIfmPayTanBillMap = EmptyUtil.isNoEmpty(payTanBillArray) ? Arrays.stream(payTanBillArray).collect(Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity(), (o1, o2) -> o1, HashMap::new)) : new HashMap<>(8);
        // Builds two lookups over the pushed bills: one by source payment bill id to spot pushes
        // that produced nothing, and one by the new bill's own id to resolve the pk values in
        // error info. An empty push gives empty maps.
        Map<Long, DynamicObject> ifmPayTanBillIdAndDyMap = EmptyUtil.isNoEmpty(payTanBillArray) ? Arrays.stream(payTanBillArray).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (o1, o2) -> o1, HashMap::new)) : new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : validateDataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 如果推送的付款内部结算受理单 是空说明出现问题
            if (!payIdAndIfmPayTanBillMap.containsKey(info.getLong("id"))) {
                this.addMessage(dataEntity, ResManager.loadKDString("收款处理下推内部结算受理单失败。",
                        "IfmPayTanBillSaveValidator_0", "fi-cas-opplugin"));
            }
        }
        // 下推来的 单据  保存时候校验
        OperateOption option = OperateOption.create();
        // The pushed bills are run through the save operation with onlyvalidate set to true.
        option.setVariableValue("onlyvalidate", "true");
        // This call does not throw on failure; the outcome is read from operationResult instead.
        OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", "ifm_payacceptancebill", payTanBillArray, option);
        // 校验错误单据 id 集合
        Set<Long> errorIdSet = new HashSet<>(16);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfoList.isEmpty()) {
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    // Error pk values are parsed as long ids. An error whose bill is not among the
                    // pushed bills, or whose source bill is not in the map, only marks the id as
                    // failed and adds no message.
                    DynamicObject ifmPayTanBill = ifmPayTanBillIdAndDyMap.get(Long.parseLong(errInfo.getPkValue().toString()));
                    if (EmptyUtil.isNoEmpty(ifmPayTanBill)) {
                        long payId = ifmPayTanBill.getLong("sourcebillid");
                        ExtendedDataEntity extendedDataEntity = idAndExtendedDataMap.get(payId);
                        if (EmptyUtil.isNoEmpty(extendedDataEntity)) {
                            this.addMessage(extendedDataEntity, errInfo.getMessage());
                        }
                    }
                    errorIdSet.add(Long.parseLong(errInfo.getPkValue().toString()));
                });
            }
            // Hands on only the pushed bills with no recorded error. For example, pushing bills
            // 11, 12 and 13 with an error on 12 appends 11 and 13.
            payTanBills.addAll(Arrays.stream(payTanBillArray).filter(payTanBill -> !errorIdSet.contains(payTanBill.getLong("id"))).collect(Collectors.toList()));
        } else {
            // 全部校验通过
            payTanBills.addAll(Arrays.stream(payTanBillArray).collect(Collectors.toList()));
        }
    }
}
