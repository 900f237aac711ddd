/*
 * Checks that every bill's organization has finished its opening cash-management setup. The org
 * ids of all bills are collected first and their setup records are loaded in one batch. Each bill
 * is then flagged with an error when it has no org, or when its org's setup record does not pass
 * the enable check.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class OrgFinishinitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(OrgFinishinitValidator.class);



    @Override
    public void validate() {
        logger.info("OrgFinishinitValidator validate start");
        // 查询期初数据
        Set<Long> orgIdList =    Arrays.stream(this.dataEntities)
                .filter(c -> c.getDataEntity().getDynamicObject("org")!=null)
                .map(c -> c.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // When no bill has an org, no setup records are loaded, and every bill without an org
        // still gets an error below.
        Map<Long, DynamicObject> orgInitMap = Collections.emptyMap();
        if(!EmptyUtil.isEmpty(orgIdList)){
            orgInitMap = SystemStatusCtrolHelper.loadCashMgtInit(orgIdList);
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject info = dataEntity.getDataEntity();

            DynamicObject org = info.getDynamicObject("org");

            // A null org is guarded before the lookup. An org with no loaded setup record gives
            // null here, and that null is passed on to isInitEnable.
            DynamicObject orgInit = org == null ? null : orgInitMap.get(org.getLong("id"));

            if(org ==null ||  !SystemStatusCtrolHelper.isInitEnable(orgInit)){
                // 期初未结束
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org,"name")));
            }

        }

        logger.info("OrgFinishinitValidator validate end");

    }

}
