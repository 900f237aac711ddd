/*
 * Computes trading tax for receipt bills before the transaction. It skips the work when the option
 * already carries page_tracingtax_info. Otherwise it reads parameter cs117 for each org and keeps
 * bills whose org uses the receivable-amount mode, have at least one complete entry and have the
 * trading-tax switch on. It stores the serialized tax result back into the operation option.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * description:收款单
 * 计算交易税
 *
 */
public class RecTradingTaxOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("org");
        fieldKeys.add("receivingtype");

        fieldKeys.add("holdpaytax");
        fieldKeys.add("localholdpaytax");
        fieldKeys.add("selfdeclaredtax");
        fieldKeys.add("localselfdeclaredtax");

        // Loads every entry property of cas_recbill, because the completeness check and the tax
        // calculation read entry fields not named here.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        fieldKeys.add("entry.seq");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The same OperateOption is read for the guard and written with the result, so a later run
        // that shares the option skips recalculation.
        OperateOption option = getOption();
        // 已携带交易税信息时不再重复计算
        if (option.containsVariable("page_tracingtax_info")) {
            return;
        }

        // 准备数据
        Set<Long> orgIdSet = Arrays.stream(e.getDataEntities())
                .filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("org")))
                .map(data -> data.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // 获取各组织的收款金额计算模式参数（应收金额，实收金额）
        Map<String, Object> amountCalModelParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdSet), "cs117");

        // 计算交易税过滤
        DynamicObject[] dataEntities = e.getDataEntities();
        // A bill is kept only when all of these hold: it has an org, the org's cs117 parameter
        // equals the RECEIVABLEAMT value, at least one entry passes isBillInfoComplete, and
        // tradingTaxSwitch returns true.
        List<DynamicObject> enableTradingTaxRecList = Arrays.stream(dataEntities).filter(data -> {
            DynamicObject org = data.getDynamicObject("org");
            if (EmptyUtil.isEmpty(org)) {
                return false;
            }
            // 【系统参数设置】应收金额/实收金额-收款单
            Object amountCalModel = amountCalModelParamMap.getOrDefault(org.getLong("id") + "" , null);
            if (!EmptyUtil.isEmpty(amountCalModel) && RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(amountCalModel))) {
                DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
                if(entries.stream().noneMatch(entry -> TradingTaxHelper.isBillInfoComplete(data,entry))){
                    return false;
                }
                // 交易税开关开启时才计算
                return TradingTaxHelper.tradingTaxSwitch(data);
            }
            return false;
        }).collect(Collectors.toList());

        if (EmptyUtil.isNoEmpty(enableTradingTaxRecList)) {
            // Only the filtered bills are passed in. Bills that fail the filter get no tax entry.
            Map<String, String> resTaxMap = TradingTaxHelper.calculateTax(enableTradingTaxRecList);

            // An empty result leaves the option unset, so a later run without the variable will
            // calculate again.
            if (resTaxMap.size() > 0) {
                option.setVariableValue("page_tracingtax_info", SerializationUtils.toJsonString(resTaxMap));
            }
        }
    }
}
