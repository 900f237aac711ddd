/*
 * Validates payment bills on save. Organization ids across the batch are gathered first, so
 * initialization status and the business-date period check are each fetched once. Each bill is
 * then checked in turn: base currency when it has a source, then the payer organization, the
 * business date against the current period, and initialization for sourced bills. Bills that pass
 * are also changed in place: an entrusting organization equal to the payer is cleared, and bills
 * marked isheadpush get their row links repaired.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentSaveNewValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Bills without an org are left out, and the Set drops duplicates, so the status lookup
        // receives each present organization once.
        Set<Long> orgIds =  Arrays.stream(dataEntities).parallel()
                .filter(entity -> EmptyUtil.isNoEmpty(entity.getDataEntity().getDynamicObject("org")))
                .map(entity -> entity.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        //获取启用状态信息
        Map<Long, DynamicObject> orgCtrlMap = SystemStatusCtrolHelper.getStandardCurrencyByOrgIds(orgIds);
        // Maps bill id to whether its business date passes the period check; a bill absent from
        // this map skips that check below.
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("pay", "C", dataEntities);
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String srcBillType = info.getString("sourcebilltype");
            DynamicObject org = info.getDynamicObject("org");
            //有上游来源时，公司本位币不能为空
            if (EmptyUtil.isNoEmpty(srcBillType) && EmptyUtil.isEmpty(info.getDynamicObject("basecurrency"))) {
                //公司本位币不能为空
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“公司本位币”不能为空。", "PaymentSaveNewValidator_01", "fi-cas-opplugin", new Object[0]));
                // continue skips everything else for this bill, including the missing-organization
                // exception below.
                continue;
            }
            if (CasHelper.isEmpty(org)) {
                // A missing payer organization throws instead of adding a message, which stops
                // validation of the whole batch.
                throw new KDBizException(ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin", new Object[0]));
            }
            if(!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))){
                //判断业务日期是否在当前启用期间或之前
                Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                // A false result adds the business-date error and skips the remaining checks for
                // this bill.
                if(!check){
                    PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
                    this.addErrorMessage(dataEntity, paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD().getMessage());
                    continue;
                }
            }
            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
            //上游来源非空，校验启用状态
            if(CasHelper.isNotEmpty(srcBillType)) {
                DynamicObject sysStatusCtrl = orgCtrlMap.get(orgId);
                // Only bills with a source type are rejected here, when their organization is
                // missing from orgCtrlMap or maps to an empty record.
                if(sysStatusCtrl == null || CasHelper.isEmpty(sysStatusCtrl)) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("组织%s：请先完成出纳/资金结算初始化设置。", "PaymentSaveImpl_0", "fi-cas-business", new Object[0])
                            , CasHelper.getLocalValue(org, "name")));
                    continue;
                }
            }

            // 与付款人一致，则清除委托组织
            DynamicObject entrustorg = info.getDynamicObject("entrustorg");
            // Compares the two organizations by id and clears the field on the bill being
            // validated, so later steps see no entrusting organization.
            if(CasHelper.isNotEmpty(entrustorg) && CasHelper.isNotEmpty(org) && orgId == entrustorg.getLong("id")) {
                info.set("entrustorg", null);
            }

            if (info.getBoolean("isheadpush")) {
                String srcBillId = info.getString("sourcebillid");
                String srcEntry = info.getString("sourceentry");
                BotpFixLinkHelper botpFixLinkHelper = new BotpFixLinkHelper();
                // Passes the bill's source id and source entry to fixRowLink, along with entry as
                // the row collection and e_sourcebillentryid as the row field that holds the
                // source entry id.
                botpFixLinkHelper.fixRowLink(info, "entry", "sourcebilltype", srcBillId, srcEntry, "e_sourcebillentryid");
            }
        }
    }
}
