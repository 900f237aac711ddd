/*
 * Maintains the multi-tenant bill-transfer settings (cas_billtransset), gated by a license check
 * in both hooks. Without the license neither the validator nor the rule registration runs. The
 * validator rejects a setting when another one already exists with the same transfer bill type and
 * the same isgroup flag. Before the transaction, the operation keys listed in the setting, API and
 * check entries are merged. addOpBizRuleSet then makes sure each key appears under rule
 * "CasBillTrans" in the bos_opbizruleset record for that bill type. It adds missing rows,
 * renumbers them and saves the record.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.xnyos.XnyosLicenseCheck;

public class BillTransSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Without a license no validator is added, so duplicate settings are not checked.
        if(!XnyosLicenseCheck.checkLicense()) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Set<String> batchKeys = new HashSet<>();
                for (ExtendedDataEntity extendedData : dataEntities) {
                    DynamicObject dataEntity = extendedData.getDataEntity();
                    // The filter below compares the transferbilltype field with this number.
                    String entityNumber = dataEntity.getDynamicObject("transferbilltype").getString("number");
                    boolean isgroup = dataEntity.getBoolean("isgroup");
                    QFilter filters = new QFilter("transferbilltype", "=",entityNumber);
                    filters.and("isgroup","=",isgroup);
                    // A primary key of 0 means the record has not been saved yet, so there is
                    // nothing of its own to exclude. A saved record excludes itself so that
                    // re-saving it is not counted as a duplicate.
                    if((long)dataEntity.getPkValue() != 0){
                        filters.and("id","!=",dataEntity.getPkValue());
                    }
                    boolean isExist = QueryServiceHelper.exists("cas_billtransset", new QFilter[] {filters});
                    if(isExist || !batchKeys.add(entityNumber + "|" + isgroup)){
                        addErrorMessage(extendedData, ResManager.loadKDString("当前同步单据类型下，相同财务中台设置的多租户单据同步设置已存在，请修改。", "BillTransSaveOP_1", "fi-cas-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if(!XnyosLicenseCheck.checkLicense()) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = dataEntity.getDynamicObject("transferbilltype").getString("number");
            DynamicObjectCollection transSettingEntry = dataEntity.getDynamicObjectCollection("transsetentry");
            DynamicObjectCollection transApiEntry = dataEntity.getDynamicObjectCollection("transapientry");
            DynamicObjectCollection transCheckEntry = dataEntity.getDynamicObjectCollection("transcheckentry");
            // The three entries each store their operation key in a different field. A key listed
            // in more than one entry ends up in the union once.
            Set<String> settingoperation =transSettingEntry.stream().map(t -> t.getString("setkey")).collect(Collectors.toSet());
            Set<String> apioperation =transApiEntry.stream().map(t -> t.getString("apikey")).collect(Collectors.toSet());
            Set<String> checkoperation =transCheckEntry.stream().map(t -> t.getString("checkopkey")).collect(Collectors.toSet());
            settingoperation.addAll(checkoperation);
            settingoperation.addAll(apioperation);
            // The bill type number is used as the objecttype of the rule set, so each transfer
            // bill type gets its own rule record.
            addOpBizRuleSet(entityNumber, "CasBillTrans", new ArrayList<>(settingoperation));
        }
    }

    /**
     * 为单据登记操作业务规则，补齐缺少的操作并重排序号
     * @param entityId
     * @param opBizRuleId
     * @param opKeys
     */
    private void addOpBizRuleSet(String entityId, String opBizRuleId, List<String> opKeys) {
        // 查询
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("objecttype", "=", entityId);
        qFilters[1] = new QFilter("opbizrule", "=", opBizRuleId);
        // Loads any existing rule-set record for this bill type and rule id. Only the first one
        // found is used.
        List<DynamicObject> objs = OpBizRuleSetReader.load(qFilters);
        // 操作业务规则设置实体
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");
        // The property handles come from the bos_opbizruleset metadata and are used with
        // getValueFast/setValueFast on both the header and the entry rows.
        IDataEntityProperty objectTypeIdProp = mainType.findProperty("objecttype_id");
        IDataEntityProperty opBizRuleProp = mainType.findProperty("opbizrule");
        IDataEntityProperty opKeyProp = mainType.findProperty("operationkey");
        EntryProp entryProp = (EntryProp)mainType.findProperty("entryentity");
        EntryType entryType = (EntryType)entryProp.getDynamicCollectionItemPropertyType();
        DynamicProperty property = entryType.getProperty("seq");
        DynamicObject obj;
        //尚无设置时新建
        if (objs.isEmpty()) {
            // When no record exists, a new header is built with only the object type and the rule
            // id set. Its entry collection starts empty, so every key is added.
            obj = new DynamicObject(mainType);
            objectTypeIdProp.setValueFast(obj, entityId);
            opBizRuleProp.setValueFast(obj, opBizRuleId);
        } else {
            obj = objs.get(0);
        }
        // 操作行
        DynamicObjectCollection rows = (DynamicObjectCollection)entryProp.getValueFast(obj);
        Set<String> addSet = new HashSet<>(opKeys);
        // Removes keys that already have a row, so only the missing ones remain. Existing rows are
        // kept even if their key is no longer listed.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            String op = (String)opKeyProp.getValueFast(row);
            addSet.remove(op);
        }
        // For example, keys {save, submit, audit} with existing rows [save] add submit and audit.
        // Their order follows HashSet iteration and is not fixed.
        for (String op : addSet) {
            DynamicObject row = new DynamicObject(entryType);
            opKeyProp.setValueFast(row, op);
            rows.add(row);
        }
        // 顺序
        for (int seq = 1; seq <= rows.size(); seq++) {
            DynamicObject row = rows.get(seq - 1);
            if (seq != ((Integer)property.getValueFast(row)).intValue())
                property.setValueFast(row, seq);
        }
        // 保存
        BusinessDataWriter.save(mainType, new DynamicObject[] { obj });
    }

}
