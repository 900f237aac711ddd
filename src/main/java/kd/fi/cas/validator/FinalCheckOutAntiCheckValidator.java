/*
 * Guards the reverse of a cash-management period-end close. validate first collects the org ids
 * and loads their cash-management init records in one batch. Each entity is then rejected if its
 * checkout status is 2 or 3, if its current period equals the start period, or if a balance
 * adjustment table is dated after the end of the previous non-adjustment period. After that loop,
 * checkArchive asks an open API whether the previous period's bank or cash journals, or journal
 * types supplied by plugins, are archived. Every rejection is added as a FatalError.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface;

public class FinalCheckOutAntiCheckValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(FinalCheckOutAntiCheckValidator.class);

    @Override
    public void validate() {
        // The set removes duplicates, so an org shared by several entities is sent to
        // loadCashMgtInit only once.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity one : this.dataEntities) {
            DynamicObject finalcheckout = one.getDataEntity();
            long orgId = finalcheckout.getDynamicObject("org").getLong("id");
            orgIds.add(orgId);
        }
        Map<Long, DynamicObject> cashMgtInitMap = SystemStatusCtrolHelper.loadCashMgtInit(orgIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject finalcheckout = dataEntities[i].getDataEntity();
            int checkoutStatus = finalcheckout.getInt("checkoutstatus");
            // The message says a close is still running. The continue stops the later checks, so
            // this entity gets only this message.
            if (checkoutStatus == 2) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}正在结账，请等待结账完成后再操作。", "FinalCheckOutAntiCheckValidator_0", "fi-cas-opplugin"),
                        new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                getValidateResult().setSuccess(false);
                continue;
            } else if (checkoutStatus == 3) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}{1}不是当前期间，不能反结账。", "FinalCheckOutAntiCheckValidator_1", "fi-cas-opplugin"),
                        new Object[]{finalcheckout.getDynamicObject("org").getString("name"), finalcheckout.getDynamicObject("period").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                getValidateResult().setSuccess(false);
                continue;
            }
            long orgId = finalcheckout.getDynamicObject("org").getLong("id");
            String orgName = finalcheckout.getDynamicObject("org").getString("name");
            // cashMgtInitMap is keyed by the same org ids collected in the first loop.
            DynamicObject cashMgtInit = cashMgtInitMap.get(orgId);
            long startPeriodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
            DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
            long currentPeriodId = currentPeriod.getLong("id");
            // There is no continue here, so one entity can get both this message and the balance
            // adjustment message below.
            if (currentPeriodId == startPeriodId) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}当前期间和启用期间一致，不能反结账。", "FinalCheckOutAntiCheckValidator_2", "fi-cas-opplugin"),
                        new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                getValidateResult().setSuccess(false);
            }

            // 已存在业务日期晚于上一期末的余额调节表时不能反结账
            DynamicObject prevPeriod = PeriodHelper.getPrevPeriodNotAdjustPeriod(currentPeriod.getLong("id"));
            if (null != prevPeriod) {
                Date date = prevPeriod.getDate("enddate");
                // The filter matches tables of the same org whose bizdate is after the previous
                // period's end date and whose period is not 0.
                boolean exsitLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{
                        new QFilter("org", "=", orgId)
                        , new QFilter("bizdate", ">", DateUtils.getDataFormat(date, false))
                        , new QFilter("period", "!=", 0L)
                });
                if (exsitLargerDateBalance) {
                    String dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                    // Positional %n$s placeholders let the date appear twice. For example, an end
                    // date of 2024-03-31 fills both %2$s and %3$s.
                    String error = String.format(
                            ResManager.loadKDString("%1$s反结账失败，系统中已存在%2$s之后的余额调节表，如需继续，请将%3$s之后的余额调节表删除后再进行操作。", "FinalCheckOutAntiCheckValidator_4", "fi-cas-opplugin")
                            , orgName, dateStr, dateStr);
                    this.addMessage(dataEntities[i], error, ErrorLevel.FatalError);
                    getValidateResult().setSuccess(false);
                }
            }

        }
        // 校验日记账是否归档
        checkArchive(dataEntities);
    }

    /**
     * This check takes the previous period from the entity's own "period" field, not from the init
     * record used in validate. It runs over every entity, including those already rejected above.
     */
    private void checkArchive(ExtendedDataEntity[] dataEntities) {
        /*
         * 日记账业务单据类型映射
         */
        Map<String, String> billTypeMap = new HashMap<>(16);
        // Maps the built-in journal form ids to their localized names. Any other id is resolved
        // through form metadata.
        billTypeMap.put("cas_bankjournalformrpt", ResManager.loadKDString("银行日记账", "FinalCheckOutAntiCheckValidator_5", "fi-cas-opplugin"));
        billTypeMap.put("cas_cashjournalformrpt", ResManager.loadKDString("现金日记账", "FinalCheckOutAntiCheckValidator_6", "fi-cas-opplugin"));
        /*
         * 日记账查询参数
         */
        try {
            // One try covers the whole loop. Any exception stops the check for all remaining
            // entities and is only logged, so no error is added for them.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject finalCheckOut = dataEntity.getDataEntity();
                JSONObject data = new JSONObject();
                JSONArray orgArr = new JSONArray();
                orgArr.add(finalCheckOut.getDynamicObject("org").getString("number"));
                JSONArray periodIdArr = new JSONArray();
                DynamicObject prevPeriod = PeriodHelper.getPrevPeriodNotAdjustPeriod(finalCheckOut.getDynamicObject("period").getLong("id"));
                // With no previous period there is nothing archived to look for, so this entity is
                // skipped.
                if (EmptyUtil.isEmpty(prevPeriod)) {
                    continue;
                }
                periodIdArr.add(prevPeriod.getString("number"));
                JSONArray billtypeNumberArr = new JSONArray();
                billtypeNumberArr.add("cas_bankjournalformrpt");
                billtypeNumberArr.add("cas_cashjournalformrpt");
                /*
                 * 扩展插件提供的其他日记账类型
                 */
                billtypeNumberArr.addAll(getExtBillTypes());

                data.put("org_number", orgArr);
                data.put("filingperiod_number", periodIdArr);
                data.put("billtype_number", billtypeNumberArr);
                data.put("type", "1");
                Map<String, Object> requestData = new HashMap<>();
                requestData.put("data", data);
                // Only the first page of up to 100 rows is read. More archived rows are not looked
                // at.
                requestData.put("pageSize", 100);
                requestData.put("pageNo", 1);
                OpenApiResult result = OpenApiSdkUtil.invoke("/v2/aef/aef_acelre/getList", requestData);

                if (result.isStatus()) {
                    ApiQueryResult queryResult = (ApiQueryResult) result.getData();
                    List<Map<String, Object>> rows = queryResult.getRows();
                    // The set removes duplicate names, so several archived rows of the same
                    // journal show up once in the message.
                    Set<String> billNos = new HashSet<>(rows.size());
                    for (Map<String, Object> row : rows) {
                        String billNo = (String) row.get("billtype_number");
                        String billTypeNo = billTypeMap.get(billNo);
                        if (EmptyUtil.isEmpty(billTypeNo)) {
                            //此处有可能非内置业务（比如其他日记账），那么需要反查业务单据的单据标题
                            billTypeNo = getDesignFormName(billNo);
                        }
                        billNos.add(billTypeNo);
                    }
                    if (!billNos.isEmpty()) {
                        // The separator is localized too. Two names therefore read "bank
                        // journal、cash journal" in the Chinese resource.
                        String billTypesStr = String.join(ResManager.loadKDString("、", "FinalCheckOutAntiCheckValidator_7", "fi-cas-opplugin"), billNos);
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s%2$s的%3$s已归档，请完成反归档后再进行反结账操作。",
                                        "FinalCheckOutAntiCheckValidator_3", "fi-cas-opplugin"),
                                finalCheckOut.getString("org.name"), prevPeriod.getString("name"), billTypesStr), ErrorLevel.FatalError);
                    }
                } else {
                    String msg = result.getMessage();
                    // This is a return, not a continue. If the message contains the localized
                    // no-query-permission text, archive checking ends for this entity and every
                    // later one, with no message added.
                    if (msg.contains(ResManager.loadKDString("无查询权限", "FinalCheckOutAntiCheckValidator_8", "fi-cas-opplugin"))) {
                        return;
                    }
                    this.addMessage(dataEntity, msg, ErrorLevel.FatalError);
                }

            }
        } catch (Exception e) {
            logger.error("反结账校验日记账归档调用openAPI出现异常：", e);
        }
    }

    /**
     * 表单标识 到 表单名称
     *
     * @param formId
     * @return
     */
    private static String getDesignFormName(String formId) {
        // The form number is turned into its metadata id, and the runtime form metadata is then
        // read to get the title in the current locale.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        return formMeta.getName().getLocaleValue();
    }


    private List<String> getExtBillTypes() {
        // Only the first plugin result is used. If there is none, or it is empty, an empty list is
        // returned and only the two built-in journals are queried.
        PluginProxy<ICheckArchiveBillTypeInterface> pluginProxy = PluginProxy.create(ICheckArchiveBillTypeInterface.class, ICheckArchiveBillTypeInterface.class.getName());
        List<List<String>> resultList = pluginProxy.callReplace(plugin -> plugin.getOtherBillTypes());
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            return resultList.get(0);
        }
        return Collections.EMPTY_LIST;
    }

}
