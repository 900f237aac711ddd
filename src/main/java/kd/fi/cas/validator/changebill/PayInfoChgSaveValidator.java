/*
 * Checks payment/receipt information change bills on save. For bills sourced from pay bills or
 * agent pay bills, it first batch-loads each source bill's change status and any other unconfirmed
 * change bills on the same sources. Both results are keyed into maps for lookup. Each bill is then
 * checked in turn: receipt changes sourced from payment application bills are skipped, and a bill
 * is blocked while its source is in changing status and another change bill is pending. Each entry
 * row is checked against the organisation's current period and against the rule that payee real
 * name and receiving account may not both change, which an extension plugin can lift.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.paybill.IPayChgBillInterface;

/**
 * 收付款信息变更保存校验
 */
public class PayInfoChgSaveValidator extends AbstractValidator {
    private final static Log logger = LogFactory.getLog(PayInfoChgSaveValidator.class);

    /**
     * Only bills with these source types get the batch lookups; bills from other sources find
     * nothing in either map, so the in-progress check never fires for them.
     */
    private static final Set<String> PAY_AGENT_SOURCE_TYPES = Stream.of("cas_paybill", "cas_agentpaybill")
        .collect(Collectors.toSet());

    @Override
    public void validate() {
        // 批量查询上游单据和未确认的变更单据
        List<DynamicObject> payOrAgentChgBills = Arrays.stream(dataEntities)
            .map(ExtendedDataEntity::getDataEntity)
            .filter(e -> PAY_AGENT_SOURCE_TYPES.contains(e.getString("sourcetype")))
            .collect(Collectors.toList());
        // Keys are sourceType + "_" + id, e.g. "cas_paybill_1001", so equal ids from the two
        // source tables stay apart.
        Map<String, DynamicObject> sourceBillMap = new HashMap<>(dataEntities.length);
        // Keyed by source bill id alone, without the type; if several unconfirmed change bills
        // share a source, the last one returned by the query is kept.
        Map<Long, DynamicObject> otherChgBillMap = new HashMap<>(dataEntities.length);
        if (!payOrAgentChgBills.isEmpty()) {
            // 源单
            Set<Long> allSourceIds = new HashSet<>(dataEntities.length);
            Map<String, List<DynamicObject>> sourceChgBills = payOrAgentChgBills.stream()
                .collect(Collectors.groupingBy(s -> s.getString("sourcetype")));
            for (Map.Entry<String, List<DynamicObject>> sourceChgBillEntry : sourceChgBills.entrySet()) {
                String sourceType = sourceChgBillEntry.getKey();
                // 源单Id
                Set<Long> sourceIds = sourceChgBillEntry.getValue().stream()
                    .map(s -> s.getLong("sourcebillid"))
                    .collect(Collectors.toSet());
                allSourceIds.addAll(sourceIds);
                // One query per source type, loading only id and changestatus.
                DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceType,
                    "id,changestatus",
                    new QFilter("id", "in", sourceIds).toArray());
                for (DynamicObject sourceBill : sourceBills) {
                    sourceBillMap.put(sourceType + "_" + sourceBill.getLong("id"), sourceBill);
                }
            }
            // 未确认的变更单
            Set<Long> chgBillIds = payOrAgentChgBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            // Excludes the bills being saved so a bill never blocks itself; '0' selects change
            // bills not yet cash-confirmed.
            QFilter filter = new QFilter("sourcebillid", "in", allSourceIds)
                .and("id", "not in", chgBillIds)
                .and("iscashconfirm", "=", '0');
            DynamicObjectCollection otherChgBills = QueryServiceHelper.query("cas_paychgbill",
                "id,sourcebillid,billno,applyuser.name", filter.toArray());
            for (DynamicObject otherChgBill : otherChgBills) {
                otherChgBillMap.put(otherChgBill.getLong("sourcebillid"), otherChgBill);
            }
        }
        // 执行校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Receipt changes sourced from payment application bills skip every check below.
            if (dynamicObject.getString("chgtype").equals("recchg") && dynamicObject.getString("sourcetype").equals("cas_payapplybill")) {
                continue;
            }
            long orgId = 0L;
            DynamicObject org = null;
            // org may hold a raw Long id or a loaded object; both forms yield orgId, and a null
            // object gives 0.
            if (!(dynamicObject.get("org") instanceof Long)) {
                org = dynamicObject.getDynamicObject("org");
                orgId = (null == org ? 0L : Long.parseLong(org.getPkValue().toString()));
            } else {
                orgId = (Long) dynamicObject.get("org");
            }
            // 变更中校验
            String sourceType = dynamicObject.getString("sourcetype");
            DynamicObject sourceBill = sourceBillMap.get(sourceType + "_" + dynamicObject.getLong("sourcebillid"));
            // Blocked only when both hold: the source is in changing status and another
            // unconfirmed change bill exists; a changing source with no other pending bill passes.
            if (sourceBill != null
                && ChangeStatusEnum.CHANGING.getValue().equals(sourceBill.getString("changestatus"))) {
                DynamicObject otherChgBill = otherChgBillMap.get(dynamicObject.getLong("sourcebillid"));
                if (otherChgBill != null) {
                    String msg = ResManager.loadKDString("该单据正在进行收付款信息变更流程中，请等待该单据（编号：%1$s；变更人：%2$s）完成变更后再次发起变更。",
                        "AgentPayBillList_24", "fi-cas-formplugin");
                    this.addErrorMessage(dataEntity,
                        String.format(msg, otherChgBill.getString("billno"), otherChgBill.getString("applyuser.name")));
                    continue;
                }
            }
            // 循环分录
            DynamicObjectCollection entrys = (DynamicObjectCollection) dynamicObject.get("entrys");
            for (DynamicObject entry : entrys) {
                // Period and parameter are looked up for every row with the same orgId.
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
                boolean cs103 = SystemParameterHelper.getParameterBoolean(orgId, "cs103");
                /**
                 * 是否允许录入当前期间之前的单据
                 */
                Date afterbizdate = entry.getDate("afterbizdate");
                // With cs103 false, a row whose new business date falls before the current
                // period's begin date fails; e.g. with the period beginning on the first of a
                // month, an afterbizdate on the last day of the previous month is rejected. A
                // missing date or period skips the check.
                if (!cs103 && null != afterbizdate && null != currentPeriod
                    && afterbizdate.before(currentPeriod.getDate("beginDate"))) {
                    if ("cas_paybill".equals(sourceType)) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("不允许录入当前期间之前的付款单。", "PaymentErrorCode_0", "fi-cas-business"));
                        // continue moves to the next row, not the next bill, so each early row
                        // adds its own message and skips the name/account check; other source
                        // types fall through to it.
                        continue;
                    } else if ("cas_agentpaybill".equals(sourceType)) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("不允许录入当前期间之前的代发单。", "AgentPayErrorCode_37", "fi-cas-business"));
                        continue;
                    }
                }
                // 收款人实名和收款账号二选一
                String afterRecerName = entry.getString("afterrecername");
                String changeRecAcctBank = entry.getString("changerecacctbank");
                // The extension is queried once per row.
                boolean isClearValidForRecInfo = isClearValidForRecInfoExt();
                // A row that sets both a new payee real name and a changed receiving account
                // fails, unless the extension returns true.
                if (!isClearValidForRecInfo && EmptyUtil.isNoEmpty(afterRecerName) && EmptyUtil.isNoEmpty(changeRecAcctBank)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人实名和收款账号不允许同时变更，请修改后再操作。", "PaymentSaveValidator_12", "fi-cas-opplugin"));
                }
            }
        }
    }

    /**
     * Takes the first result of the replace-style plugin call; an empty list or a null first
     * result gives false, which keeps the name/account rule on by default.
     */
    private Boolean isClearValidForRecInfoExt() {
        PluginProxy<IPayChgBillInterface> pluginProxy =
            PluginProxy.create(IPayChgBillInterface.class,
                "kd.sdk.fi.cas.extpoint.paybill.IPayChgBillInterface.isClearValidForRecInfoExt");
        List<Boolean> resultList = pluginProxy
            .callReplace(plugin -> ((IPayChgBillInterface) plugin).isClearValidForRecInfoExt());
        // 默认false
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            return resultList.get(0).booleanValue();
        } else {
            return Boolean.FALSE;
        }
    }
}
