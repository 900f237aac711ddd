/*
 * Blocks saving bills whose fund organization is frozen. validate looks up the org field for the
 * entity being validated and collects the org ids used in the batch. It then loads, from cache,
 * those orgs that are frozen and whose structure view number is "08", and adds an error to every
 * bill whose org is among them.
 */
package kd.fi.cas.validator.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存时，需要判断业务表单上的资金组织是否冻结，冻结后不允许保存
 */
public class SealedOrgValidator extends AbstractValidator {
    /**
     *  单据实体 => 组织字段编码
     */
    private static final Map<String, String> ENTITY_ORG_FIELD_MAP = new HashMap<String, String>() {
        {
            // Keys are compared with getEntityKey. One entity stores its org in payorg; the others
            // store it in org.
            this.put("cas_payapplybill", "payorg");
            this.put("cas_paybill", "org");
            this.put("cas_agentpaybill", "org");
            this.put("cas_recbill", "org");
        }
    };

    @Override
    public void validate() {
        // 检查组织字段编码是否存在
        String orgFieldKey = ENTITY_ORG_FIELD_MAP.get(this.getEntityKey());
        // An entity that is not in the map has no org field to check, so all its bills pass.
        if (orgFieldKey == null) {
            return;
        }

        // 资金组织字段有值则放到集合
        Set<Object> orgIds = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(d -> d.getDynamicObject(orgFieldKey))
                .filter(Objects::nonNull)
                .map(org -> org.getPkValue()).collect(Collectors.toSet());
        // Bills without an org are ignored, and if none has one, no lookup runs.
        if (orgIds.isEmpty()) {
            return;
        }

        // 过滤：已冻结、组织视图编码为08、包含当前单据的组织
        QFilter idFilter = new QFilter("id", "in", orgIds);
        QFilter freezeFilter = new QFilter("structure.isfreeze", "=", true);
        QFilter viewFilter = new QFilter("structure.view.number", "=", "08");
        // 资金组织取缓存，减少数据库访问
        Map<Object, DynamicObject> frozenOrgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
            "id", new QFilter[]{idFilter, freezeFilter, viewFilter});
        if (frozenOrgMap == null || frozenOrgMap.isEmpty()) {
            return;
        }
        Set<Object> frozenOrgIds = frozenOrgMap.keySet();
        // 校验
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject(orgFieldKey);

            // The bill's org primary key is matched against the keys of the cached result, so only
            // bills pointing to a frozen org get the error.
            if (org != null && frozenOrgIds.contains(org.getPkValue())) {
                this.addErrorMessage(dataEntity, this.getErrorMsg());
            }
        }
    }

    private String getErrorMsg() {
        return ResManager.loadKDString("不能保存已封存资金组织的单据。", "CAS-P-786585", "fi-cas-opplugin");
    }
}
