/*
 * Blocks reversing operations (unaudit, unsubmit and any other key, which is treated as delete) on
 * bank balance adjustment records. validate first gathers every record's primary key and org id,
 * so each org's cash initialization can be loaded in one batch. It then checks each record twice.
 * Its period must not be earlier than the org's current period, unless an extension opts out
 * through isSkipPeriodCheckExt. No other adjustment record may exist for the same org, bank
 * account and currency dated on or after it. Each failure adds a fatal message to that record
 * only.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.balanceadjust.IBalanceAdjustPeriodCheckExt;

/**
 *
 * @Description 反审核、撤销、删除校验
 *
 */
public class BalanceAdjustUnValidator extends AbstractValidator
{

    @Override
    public Set<String> preparePropertys()
    {
        // Period has to be loaded because validate compares it with the org's current period and
        // prints its name in the error.
        final Set<String> selector = super.preparePropertys();
        selector.add("period");
        return selector;
    }

    @Override
    public void validate()
    {
        ExtendedDataEntity[] datas = this.dataEntities;
        // The ids of the whole batch are kept so the later existence query can exclude them, and
        // the distinct org ids let the cash init lookup run once for all orgs.
        List<Object> ids = new ArrayList<>(datas.length);
        Set<Long> orgIds = new HashSet<>(datas.length);
        for (ExtendedDataEntity data : datas)
        {
            DynamicObject info = data.getDataEntity();
            ids.add(info.getPkValue());
            DynamicObject org = info.getDynamicObject("org");
            orgIds.add(org.getLong("id"));
        }
        Map<Long, DynamicObject> orgInit = InitCashHelper.getCashInitByOrgs(orgIds);

        for (ExtendedDataEntity data : datas)
        {
            DynamicObject info = data.getDataEntity();
            DynamicObject bankAccount = info.getDynamicObject("bankaccount");
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject currency = info.getDynamicObject("currency");
            Date bizDate = info.getDate("bizdate");
            Long orgId = org.getLong("id");
            DynamicObject period = info.getDynamicObject("period");
            // Taken from the map loaded above for the batch; its currentperiod is compared against
            // the record's own period.
            DynamicObject cashInit = orgInit.get(orgId);
            DynamicObject currentPeriod = cashInit.getDynamicObject("currentperiod");
            //如果单据期间早于当前期间
            if (PeriodHelper.before(period, currentPeriod) && !isSkipPeriodCheckExt(info))
            {
                // Reached only when the record's period is before the current period and no
                // extension asked to skip, because the && skips the extension call whenever the
                // period is not earlier.
                this.addMessage(data, String.format(
                        ResManager.loadKDString("%1$s组织%2$s已结账，不允许逆向操作，请先反结账。",
                                "BalanceAdjustUnauditValidator_3", "fi-cas-opplugin"),
                        org.getString("name"), period.getString("name")), ErrorLevel.FatalError);
            }

            // Matches other adjustment records for the same org, bank account and currency whose
            // bizdate is on or after this record's date. period != 0 restricts the match to
            // records that have a period set. Excluding ids means records reversed together in one
            // batch never block each other.
            QFilter filter = new QFilter("org", "=", org.getPkValue())
                    .and("bankaccount", "=", bankAccount.getPkValue())
                    .and("currency", "=", currency.getPkValue())
                    .and("bizdate", ">=", DateUtils.getDataFormat(bizDate, true))
                    .and("period", "!=", 0).and("id", "not in", ids);
            Boolean isExistsBalance = QueryServiceHelper.exists("cas_balanceadjust", filter.toArray());
            // Formatted once and inserted into both placeholders of whichever message is chosen.
            String dateStr = DateUtils.formatString(bizDate, "yyyy-MM-dd");
            if (isExistsBalance)
            {
                // The operation key only picks the wording: unaudit and unsubmit have their own
                // text, and every other key gets the delete text.
                String operateKey = this.getOperateKey();
                if ("unaudit".equals(operateKey))
                {
                    this.addMessage(data, String.format(
                            ResManager.loadKDString(
                                    "反审批失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表删除后再进行操作。",
                                    "BalanceAdjustUnauditValidator_0", "fi-cas-opplugin"),
                            dateStr, dateStr), ErrorLevel.FatalError);
                }
                else if ("unsubmit".equals(operateKey))
                {
                    this.addMessage(data, String.format(
                            ResManager
                                    .loadKDString(
                                            "撤销失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。",
                                            "BalanceAdjustUnauditValidator_1", "fi-cas-opplugin"),
                            dateStr, dateStr), ErrorLevel.FatalError);
                }
                else
                {
                    this.addMessage(data, String.format(
                            ResManager.loadKDString(
                                    "删除失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。",
                                    "BalanceAdjustUnauditValidator_2", "fi-cas-opplugin"),
                            dateStr, dateStr), ErrorLevel.FatalError);
                }

            }
        }

    }

    /**
     * Asks IBalanceAdjustPeriodCheckExt extensions whether the period check may be skipped for
     * this record. Only the first returned result counts, and it must be Boolean.TRUE, so an empty
     * result list or a null or false first entry keeps the check. A new proxy is created on every
     * call, once per record whose period is earlier.
     */
    private boolean isSkipPeriodCheckExt(DynamicObject dataEntity){
        PluginProxy<IBalanceAdjustPeriodCheckExt> pluginProxy = PluginProxy.create(IBalanceAdjustPeriodCheckExt.class, "kd.sdk.fi.cas.extpoint.balanceadjust.IBalanceAdjustPeriodCheckExt");
        List<Boolean> resultList = pluginProxy.callReplace(ext-> ext.isSkipPeriodCheck(dataEntity));
        if(EmptyUtil.isNoEmpty(resultList) && Boolean.TRUE.equals(resultList.get(0))){
            return true;
        }else{
            return false;
        }
    }
}
