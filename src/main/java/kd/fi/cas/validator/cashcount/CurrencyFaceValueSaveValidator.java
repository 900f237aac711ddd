/*
 * Stops saving a currency face-value template when another cas_currencyfacevalue record already
 * uses the same currency. The batch's currency ids are looked up in one query and grouped into
 * currency id to record ids. Each entity is flagged when its currency maps to any id other than
 * its own primary key.
 */
package kd.fi.cas.validator.cashcount;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 保存时校验：币种在金额模板中不能重复
 */
public class CurrencyFaceValueSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取所有的币种
        Set<Long> currencyIdSet = Arrays.stream(this.dataEntities)
                .map(data -> data.getDataEntity().getDynamicObject("currency")).filter(EmptyUtil::isNoEmpty)
                .map(currency -> currency.getLong("id")).collect(Collectors.toSet());
        // With no currency on any entity there is nothing to compare, and the query is skipped.
        if (currencyIdSet.isEmpty()) {
            return;
        }
        // 查询这些币种在金额模板中，看是否重复使用; 只需要查询id和币种id即可
        QFilter currencyFilter = new QFilter("currency", "in", currencyIdSet);
        DynamicObjectCollection existingRecords = QueryServiceHelper.query("cas_currencyfacevalue",
                "id,currency.id", new QFilter[]{currencyFilter});

        // 创建一个映射表，将币种映射到金额模板单据ID
        Map<Long, Set<Long>> currencyToIdMap = existingRecords.stream()
                .collect(Collectors.groupingBy(
                        obj -> obj.getLong("currency.id"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toSet())
                ));

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject currency = info.getDynamicObject("currency");
            if (EmptyUtil.isEmpty(currency)) {
                continue;
            }
            long currencyId = currency.getLong("id");
            // For a record that is already stored, its own row shares this id and is ignored by
            // the check below.
            long currentId = (Long) info.getPkValue();

            Set<Long> existingIds = currencyToIdMap.get(currencyId);

            // 检查是否存在相同币种且有不同的单据ID
            if (existingIds != null && existingIds.stream().anyMatch(id -> id != currentId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币种已存在。", "CurrencyFaceValueSaveValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
