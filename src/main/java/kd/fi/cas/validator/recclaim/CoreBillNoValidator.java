/*
 * Checks that core bill numbers typed on claim bill entries name bills that exist, for
 * organisations whose iscorenocheck parameter is on. validate reads that parameter for all
 * organisations in one call. A first pass keeps receipt-type claim bills and groups their
 * qualifying entry numbers by core bill type. One query per type returns which numbers exist. A
 * second pass applies the same row filter and flags each claim bill that holds an unknown number.
 * Both passes must keep the same filter, because existMap holds only the types the first pass
 * collected.
 */
package kd.fi.cas.validator.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 校验认领单核心单据编号存在性
 * 根据系统参数 iscorenocheck 判断是否需要校验
 * 校验时按核心单据类型分组查询，批量校验存在性
 */
public class CoreBillNoValidator extends AbstractValidator {

    /**
     * Only entries whose core bill type is in this set are checked; each name is also used
     * directly as the entity queried for its bill numbers.
     */
    private static final Set<String> SUPPORTED_CORE_BILL_TYPES = new HashSet<>(Arrays.asList(
            "ar_finarbill",
            "cas_paybill",
            "cas_agentpaybill",
            "conm_salcontract",
            "sm_salorder",
            "fr_glreim_paybill",
            "fr_glreim_recbill",
            "mscon_performplanin"
    ));


    @Override
    public void validate() {
        //获取所有组织ID
        List<Long> orgIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity()
                .getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());

        //批量获取所有组织的iscorenocheck参数
        Map<String, Object> isCoreNoCheckParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "iscorenocheck");

        Map<String, Set<String>> typeToNosMap = new HashMap<String, Set<String>>(8);

        List<ExtendedDataEntity> needCheckEntities = new ArrayList<>(dataEntities.length);

        //遍历所有单据，先判断是否需要校验，再收集核心单据编号
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();

            //判断当前组织是否需要校验
            long orgId = claimData.getDynamicObject("org").getLong("id");
            // The parameter map is keyed by the organisation id as a string.
            boolean checkFlag = SystemParameterHelper.getBoolean(isCoreNoCheckParams, orgId + "");
            if (checkFlag) {
                String businessType = claimData.getString("businesstype");
                // Only REC and RECTICKET business types are checked; claim bills of other types
                // from the same organisation pass without a check.
                if (BusinessTypeEnum.REC.getValue().equals(businessType)
                        || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                    needCheckEntities.add(data);

                    //收集需要校验的核心单据编号
                    DynamicObjectCollection entries = claimData.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entries) {
                        String coreBillType = entry.getString("e_corebilltype");
                        String coreBillNo = entry.getString("e_corebillno");
                        String coreBillId = entry.getString("e_corebillid");

                        // A row is checked only when it names a supported type and a number but
                        // has no core bill id, so rows already bound to a bill by id are never
                        // looked up.
                        if (StringUtils.isNotBlank(coreBillType)
                                && StringUtils.isNotBlank(coreBillNo)
                                && StringUtils.isBlank(coreBillId)
                                && SUPPORTED_CORE_BILL_TYPES.contains(coreBillType)) {
                            // Groups numbers by type and drops repeats; for example, rows
                            // ar_finarbill A1, ar_finarbill A1 and cas_paybill P1 give
                            // {ar_finarbill=[A1], cas_paybill=[P1]} and so two queries.
                            typeToNosMap.computeIfAbsent(coreBillType, k -> new HashSet<>()).add(coreBillNo);
                        }
                    }
                }
            }
        }

        // No claim bill passed the organisation and business-type filter, so nothing is queried.
        if (needCheckEntities.isEmpty()) {
            return;
        }

        // Checked bills may still carry no qualifying row, for example when every row already has
        // a core bill id.
        if (typeToNosMap.isEmpty()) {
            return;
        }

        //批量查询各类型单据编号是否存在
        Map<String, Set<String>> existMap = new HashMap<String, Set<String>>(typeToNosMap.size());
        for (Map.Entry<String, Set<String>> entry : typeToNosMap.entrySet()) {
            String coreBillType = entry.getKey();
            Set<String> billNos = entry.getValue();

            QFilter filter = new QFilter("billno", "in", billNos);
            // Returns only the numbers that exist in that entity; any number absent from the
            // result is treated as wrong.
            DynamicObjectCollection result = QueryServiceHelper.query(
                    coreBillType, "billno", filter.toArray());
            Set<String> existNos = result.stream()
                    .map(d -> d.getString("billno"))
                    .collect(Collectors.toSet());
            existMap.put(coreBillType, existNos);
        }

        //校验并添加错误信息
        String errorMsg = ResManager.loadKDString("请在核心单据编号控件内选出正确的核心单据。",
                "CAS-P-260535", "fi-cas-opplugin");

        for (ExtendedDataEntity data : needCheckEntities) {
            DynamicObject claimData = data.getDataEntity();
            DynamicObjectCollection entries = claimData.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entries) {
                String coreBillType = entry.getString("e_corebilltype");
                String coreBillNo = entry.getString("e_corebillno");
                String coreBillId = entry.getString("e_corebillid");

                if (StringUtils.isNotBlank(coreBillType)
                        && StringUtils.isNotBlank(coreBillNo)
                        && StringUtils.isBlank(coreBillId)
                        && SUPPORTED_CORE_BILL_TYPES.contains(coreBillType)) {

                    // existNos is null only for a type that was never queried, which cannot happen
                    // while both passes share one filter; that case is treated as not found.
                    Set<String> existNos = existMap.get(coreBillType);
                    if (existNos == null || !existNos.contains(coreBillNo)) {
                        addMessage(data, errorMsg, ErrorLevel.Error);
                        // Stops at the first unknown number, so a claim bill gets one message
                        // however many of its rows are wrong.
                        break;
                    }
                }
            }
        }
    }
}
