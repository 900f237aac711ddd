/*
 * Checks payment-information change bills against their source bills before confirmation. Bills
 * are grouped by sourcetype, and each group's source bills are loaded with one query into a map
 * keyed by sourcetype, "_" and id. cas_paybill and cas_agentpaybill entries are then split into
 * id-keyed maps, and the cs195 parameter for their orgs is fetched in one batch. Each bill runs
 * through an if-else chain, so only the first failing rule adds a message.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 变更单确认时服务校验器
 * 1.源单（付款单和代发单）的变更状态需为变更中
 * 2.需要确认的变更单必须已审核
 * 3.变更单必须未确认
 * 4.源单为付款单和代发单时，其状态需在系统参数cs195允许的范围内；其他源单必须已审核
 */
public class PayInfoChgConfirmValidator extends AbstractValidator {

    /**
     * Only these two source types have changestatus and org.id queried, and only they go through
     * the change-status and cs195 checks.
     */
    private static final Set<String> PAY_AGENT_BILL_TYPES = Stream.of("cas_paybill",
            "cas_agentpaybill").collect(Collectors.toSet());

    @Override
    public void validate() {
        // Example: bills with sourcetype cas_paybill, cas_paybill and cas_payapplybill form two
        // groups, so two source queries run.
        Map<String, List<DynamicObject>> dataBySourceTypeMap = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.groupingBy(d -> d.getString("sourcetype")));
        Map<String, DynamicObject> sourceBillsMap = new HashMap<>(dataEntities.length);
        // 1、构造源单据数据
        for (Map.Entry<String, List<DynamicObject>> sourceTypeAndChgBills : dataBySourceTypeMap.entrySet()) {
            String sourceBillType = sourceTypeAndChgBills.getKey();
            List<DynamicObject> chgBills = sourceTypeAndChgBills.getValue();
            // 付款单和代发单额外查询变更状态和组织
            String selectFields = PAY_AGENT_BILL_TYPES.contains(sourceBillType) ?
                    "id,billno,billstatus,changestatus,org.id" : "id,billno,billstatus";
            Set<Long> sourceIds = chgBills.stream().map(c -> c.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, selectFields,
                    new QFilter("id", "in", sourceIds).toArray());
            for (DynamicObject sourceBill : sourceBills) {
                // The type prefix keeps equal ids from different source entities apart, as in
                // cas_paybill_100 and cas_agentpaybill_100.
                sourceBillsMap.put(sourceBillType + "_" + sourceBill.getLong("id"), sourceBill);
            }
        }
        // A key starting with cas_paybill never starts with cas_agentpaybill, and the reverse also
        // holds, so the two maps don't overlap; plain ids can't collide because each map holds one
        // source type.
        Map<Long, DynamicObject> payMentbillsMap = sourceBillsMap.entrySet().stream()
                .filter(s -> StringUtils.startsWith(s.getKey(), "cas_paybill"))
                .collect(Collectors.toMap(s -> s.getValue().getLong("id"), Map.Entry::getValue));
        Map<Long, DynamicObject> ageBillsMap = sourceBillsMap.entrySet().stream()
                .filter(s -> StringUtils.startsWith(s.getKey(), "cas_agentpaybill"))
                .collect(Collectors.toMap(s -> s.getValue().getLong("id"), Map.Entry::getValue));
        Map<Long, Set<String>> cs195ParamMap = null;
        // cs195 is fetched only when pay or agent source bills were found; otherwise the map stays
        // null and the check below falls back to an empty set.
        if (!payMentbillsMap.isEmpty() || !ageBillsMap.isEmpty()) {
            Set<Long> orgIds = payMentbillsMap.values().stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet());
            orgIds.addAll(ageBillsMap.values().stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet()));
            // One call covers every org and returns, per org id, the set of source bill statuses
            // that allow a change.
            cs195ParamMap = SystemParameterHelper.batchGetParameterComboxs(orgIds, "cs195");
        }

        // 2、执行校验
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 支付信息变更单
            DynamicObject chgBill = dataEntity.getDataEntity();
            String sourcetype = chgBill.getString("sourcetype");
            Long sourcebillid = chgBill.getLong("sourcebillid");
            // 2.1-源单（付款单和代发单）的变更状态需为变更中
            String errorMessage;
            // The assignment inside the condition runs only for pay and agent sources; a null
            // result, returned when the source bill was not found, counts as passing and falls
            // through to the later rules.
            if (PAY_AGENT_BILL_TYPES.contains(sourcetype) && StringUtils.isNotEmpty(
                    errorMessage = validateChangeStatus(sourcetype, dataEntity, sourcebillid, ageBillsMap,
                            payMentbillsMap))) {
                this.addErrorMessage(dataEntity, errorMessage);
            }
            // 2.2-需要确认的变更单必须已审核
            else if (!BillStatusEnum.AUDIT.getValue().equals(chgBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("变更单“%s”：只有已审核的单据才能确认。",
                                "PayChgReviewExecutor_0", "fi-cas-formplugin", new Object[0]),
                                chgBill.getString("billno")));
            }
            // 2.3-变更单必须未确认
            else if (chgBill.getBoolean("iscashconfirm")) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("变更单“%s”：已确认，无需重复确认。",
                        "PayChgReviewExecutor_1", "fi-cas-formplugin", new Object[0]),
                        chgBill.getString("billno")));
            }
            // 2.4-校验源单状态
            else {
                // Looked up with the same composite key that was built when the source bills were
                // loaded.
                DynamicObject sourceBill = sourceBillsMap.get(sourcetype + "_" + sourcebillid);
                if (sourceBill == null) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("变更单“%s”：源单已不存在。",
                                    "PayChgReviewExecutor_4", "fi-cas-opplugin", new Object[0]),
                                    chgBill.getString("billno")));
                    continue;
                }
                String billStatus = sourceBill.getString("billstatus");
                // Other source types must be audited, while pay and agent sources are judged by
                // cs195 whatever their audit state.
                if (!PAY_AGENT_BILL_TYPES.contains(sourcetype) && !BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    String sourceName = SourceBillTypeEnum.getName(sourcetype);
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "变更单“%1$s”：关联的%2$s“%3$s”只有已审核才能进行支付信息变更。",
                                    "PayChgReviewExecutor_2", "fi-cas-formplugin", new Object[0]),
                            chgBill.getString("billno"), sourceName, sourceBill.getString("billno")));
                } else if (PAY_AGENT_BILL_TYPES.contains(sourcetype)) {
                    String sourceName = SourceBillTypeEnum.getName(sourcetype);
                    Long orgId = sourceBill.getLong("org.id");
                    // An org with no cs195 entry gets an empty set, so every status of its source
                    // bills is rejected.
                    Set<String> cs195 = (cs195ParamMap != null) ? cs195ParamMap.getOrDefault(orgId,
                            Collections.emptySet()) : Collections.emptySet();
                    // The source bill's raw billstatus must be one of the org's allowed values.
                    if (!cs195.contains(billStatus)) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "变更单（%1$s）：关联的%2$s（%3$s）只有在系统参数允许发起变更的单据状态才能进行支付信息变更。",
                                        "PayChgReviewExecutor_3", "fi-cas-opplugin", new Object[0]),
                                chgBill.getString("billno"), sourceName, sourceBill.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * 2.1-源单（付款单和代发单）的变更状态不是变更中时，返回错误信息；找不到源单时返回null
     */
    private String validateChangeStatus(String sourcetype, ExtendedDataEntity dataEntity, Long sourceid,
                                        Map<Long, DynamicObject> ageBillsMap,
                                        Map<Long, DynamicObject> payMentbillsMap) {
        String errorMessage = null;
        DynamicObject payBill;
        // Any other sourcetype is read from the paybill map; callers pass only the two pay and
        // agent types.
        if ("cas_agentpaybill".equals(sourcetype)) {
            payBill = ageBillsMap.get(sourceid);
        } else {
            payBill = payMentbillsMap.get(sourceid);
        }
        if (payBill == null) {
            return null;
        }
        String changestatus = payBill.getString("changestatus");
        // Any value other than CHANGING, including null, produces the message.
        if (!ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
            errorMessage = ResManager.loadKDString("源单为付款单或代发单，变更状态需为变更中才可以进行确认。",
                    "PayInfoChgConfirmValidator_0", "fi-cas-opplugin", new Object[0]);
        }
        return errorMessage;
    }
}
