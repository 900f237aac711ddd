/*
 * Blocks cross-border payments sent through the "bei" payment channel when the PRO_MAP
 * performance-group licence is missing. The licence is looked up lazily, at most once per
 * validation run, and the answer is reused for every later entity. Agent pay bills are checked
 * whenever they are cross-border on that channel. Other bills are checked only when their payment
 * identification object has type "0".
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 判断有没有跨境银企支付的产品许可
 *
 */
public class CrossBorderPayLicenseValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(CrossBorderPayLicenseValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // All three fields are read in validate, so they are added to the loaded properties.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("iscrosspay");//是否跨境支付
        preparePropertys.add("paymentchannel");//支付渠道
        preparePropertys.add("paymentidentify");//支付识别对象
        return preparePropertys;
    }

    @Override
    public void validate() {
        // A null value means the licence service has not been asked yet. If no entity is
        // cross-border on the "bei" channel, the service is never called.
        Boolean isUserInGroup = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getBoolean("iscrosspay") && "bei".equals(info.getString("paymentchannel"))) {
                if (isUserInGroup == null) {
                    // Only the getHasLicense flag of the group check is kept. It decides every
                    // remaining entity in this batch.
                    isUserInGroup = LicenseServiceHelper.checkPerformGroup("PRO_MAP").getHasLicense();
                }
                    /*
                      代理付款单不用判断识别对象
                     */
                if ("cas_agentpaybill".equals(info.getDynamicObjectType().getName())) {
                    if (!isUserInGroup) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。",
                                        "PaymentDynamicValidator_4", "fi-cas-opplugin"));
                    }
                } else {
                    DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");//支付识别对象
                    // If the identification object is empty, the licence check is skipped, so such
                    // a bill passes even without the licence.
                    if (EmptyUtil.isNoEmpty(paymentIdentify)
                            && "0".equals(paymentIdentify.getString("type"))) {//识别跨境支付
                        if (!isUserInGroup) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。",
                                            "PaymentDynamicValidator_4", "fi-cas-opplugin"));
                        }
                    }
                }
            }
        }
    }

}
