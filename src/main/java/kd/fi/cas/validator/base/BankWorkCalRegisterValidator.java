/*
 * Validates bank work calendars before they are registered. For each calendar it checks that the
 * applicable dates lie within the chosen work plan's validity, that no other enabled calendar with
 * the same bankcg and country overlaps those dates, and that each bill validation entry names
 * fields existing on its target entity with the expected property types. An overlap skips the
 * entry checks for that calendar, while a date-range error does not. The fields read here are
 * requested in preparePropertys so they are loaded before validate runs.
 */
package kd.fi.cas.validator.base;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

public class BankWorkCalRegisterValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the header fields read in validate plus every property of the billvalientry entry,
        // so the data entities carry them when validation starts.
        Set<String> selector = super.preparePropertys();
        selector.add("workplan");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("bankcg");
        selector.add("country");

        selector.addAll(EntityPropertyHelper.getEntryPropertys("cas_bank_work_calendar", "billvalientry"));
        return selector;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 适用日期必须在选择的工作日计划的有效期内
            DynamicObject workPlan = dataEntity.getDynamicObject("workplan");
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            String number = dataEntity.getString("number");
            // The range check applies only when both dates are set; boundaries are inclusive, so a
            // calendar starting on the plan's start date and ending on its end date passes.
            if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate)) {
                Date workPlanStartDate = workPlan.getDate("startdate");
                Date workPlanEndDate = workPlan.getDate("enddate");
                if (startDate.compareTo(workPlanStartDate) < 0
                        || endDate.compareTo(workPlanEndDate) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("银行工作日历的适用日期超过已选择的工作日计划的有效期，请重新选择。",
                            "CAS-W-224506", "fi-cas-opplugin"));
                }
            }

            // 银行+国家/地区相同，在有效期内，不能存在两个对象
            DynamicObject bankCg = dataEntity.getDynamicObject("bankcg");
            DynamicObject country = dataEntity.getDynamicObject("country");
            // Loads other enabled calendars with the same bankcg and country, excluding this one
            // by id, fetching only the name, number and date fields used below.
            Map<Object, DynamicObject> sameBankWorkCalendarList = BusinessDataServiceHelper.loadFromCache(
                    "cas_bank_work_calendar",
                    String.join(",", "name", "number", "startdate", "enddate"),
                    new QFilter[]{
                            new QFilter("bankcg", "=", bankCg.getPkValue()),
                            new QFilter("country", "=", country.getPkValue()),
                            new QFilter("enable", "=", "1"),
                            new QFilter("id", "!=", dataEntity.getLong("id"))
                    }
            );
            boolean hasSame = false;
            for (Map.Entry<Object, DynamicObject> one : sameBankWorkCalendarList.entrySet()) {
                DynamicObject same = one.getValue();
                // Two ranges overlap unless one starts strictly after the other ends, so touching
                // ranges clash. Example: this calendar ends on 31 March and another starts on 31
                // March; neither after() is true, so an error is added.
                if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate)
                        && EmptyUtil.isNoEmpty(same.getDate("startdate")) && EmptyUtil.isNoEmpty(same.getDate("enddate"))
                        && !(startDate.after(same.getDate("enddate"))
                        || same.getDate("startdate").after(endDate))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在当前选择的%1$s的%2$s的银行工作日历：%3$s，请重新选择。",
                            "BankWorkCalendarSaveValidator_02",
                            "fi-cas-opplugin",
                            bankCg.getString("name"), country.getString("name"), same.getString("name")));
                    hasSame = true;
                    // Only the first clashing calendar is reported.
                    break;
                }
            }

            // A clash skips the entry checks, so that calendar shows only the clash error.
            if (hasSame) {
                continue;
            }
            DynamicObjectCollection billValidateEntries = dataEntity.getDynamicObjectCollection("billvalientry");
            if (EmptyUtil.isNoEmpty(billValidateEntries)) {
                for (DynamicObject bvEntry : billValidateEntries) {
                    DynamicObject mainEntity = bvEntry.getDynamicObject("bve_mainentity");
                    // Entries without a main entity are ignored; the entity's number then selects
                    // its metadata for the field checks.
                    if (EmptyUtil.isEmpty(mainEntity)) {
                        continue;
                    }
                    String entityName = bvEntry.getDynamicObject("bve_mainentity").getString("number");
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
                    String crossTranTypeFieldKey = bvEntry.getString("bve_cttypefieldkey");
                    DataEntityPropertyCollection properties = entityType.getProperties();
                    // The field named by bve_cttypefieldkey must exist and be a base data field
                    // pointing at bei_crosstrantype; otherwise the error cites the configured
                    // display name from bve_cttypefieldname.
                    if (!properties.containsKey(crossTranTypeFieldKey)
                            || !(properties.get(crossTranTypeFieldKey) instanceof BasedataProp)
                            || !StringUtils.equals(((BasedataProp) properties.get(crossTranTypeFieldKey)).getBaseEntityId(), "bei_crosstrantype")) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                "CAS-W-551710", "fi-cas-opplugin",
                                number,
                                entityType.getDisplayName().getLocaleValue(),
                                bvEntry.getString("bve_cttypefieldname")));
                    }
                    // The three field checks are independent, so one entry can add up to three
                    // errors, each citing the rule number and the entity's localized display name.
                    String dateFieldKey = bvEntry.getString("bve_datefieldkey");
                    if (!properties.containsKey(dateFieldKey)
                            || !(properties.get(dateFieldKey) instanceof DateProp)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                "CAS-W-551710", "fi-cas-opplugin",
                                number,
                                entityType.getDisplayName().getLocaleValue(),
                                bvEntry.getString("bve_datefieldname")));
                    }
                    String bankFieldKey = bvEntry.getString("bve_bankfieldkey");
                    // The bank field only needs to be a base data field; its base entity is not
                    // checked.
                    if (!properties.containsKey(bankFieldKey)
                            || !(properties.get(bankFieldKey) instanceof BasedataProp)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                "CAS-W-551710", "fi-cas-opplugin",
                                number,
                                entityType.getDisplayName().getLocaleValue(),
                                bvEntry.getString("bve_bankfieldname")));
                    }
                }
            }
        }
    }
}
