/*
 * Guards edits to receiving bill types (cas_receivingbilltype) once they exist in the database.
 * Stored rows for all entity ids are loaded in one cached call, and an entity whose id is not
 * among them is treated as new and passes unchecked. For stored ones, number, Chinese name,
 * ispartreceivable and biztype are compared with the stored values. That outcome decides whether
 * quoteValidate or the preset-data rule may reject the change.
 */
package kd.fi.cas.validator.receivingbilltype;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款类型保存校验器
 *
 */
public class ReceivingBillTypeValidator extends AbstractValidator {

    //对新增、修改的操作做校验
    @Override
    public void validate() {
        List<Long> ids = Arrays.stream(dataEntities)
                .map(o-> o.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        QFilter qFilterId = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> pbTypesMap = BusinessDataServiceHelper.loadFromCache("cas_receivingbilltype",
                "number,name,ispartreceivable,biztype", new QFilter[]{qFilterId});
        Set<Object> idsInDb = pbTypesMap.keySet();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject rbType = dataEntity.getDataEntity();
            //当前界面修改之后的内容
            Boolean isPartReceivable = rbType.getBoolean("ispartreceivable");
            String bizType = rbType.getString("biztype");
            Boolean preData = rbType.getBoolean("predata");
            Long recTypeId = rbType.getLong("id");
            String number = rbType.getString("number");
            // Only the zh_CN value of the localized name enters the comparison below.
            String name = ((OrmLocaleValue)rbType.get("name")).get("zh_CN");
            //关键字段是否未被修改
            Boolean isNotModify = true;
            //如果当前记录时更新，则校验被修改的值
            if (idsInDb.contains(recTypeId)){
                    DynamicObject dbObj = pbTypesMap.get(recTypeId);
                    if (idsInDb.size()!=0){
                        isNotModify = dbObj.getString("number").equals(number) &&
                                dbObj.getString("name").equals(name) && Boolean.valueOf(dbObj.getBoolean("ispartreceivable")).equals(isPartReceivable) &&
                                dbObj.getString("biztype").equals(bizType) ;
                    }
                // Without an importtype option value, the normal save path always goes to the
                // reference check and the predata flag is not consulted.
                if(!this.getOption().containsVariable("importtype") || this.getOption().getVariableValue("importtype") == null) {
                    quoteValidate(recTypeId,isNotModify,dataEntity);
                }  else {
                      if(isNotModify){}
                      else if(preData){
                          this.addErrorMessage(dataEntity, ResManager.loadKDString("预设数据为是，不允许修改编码、名称、参与应收结算、业务类型。",
                              "ReceivingBillTypeSaveOp_1", "fi-cas-opplugin"));
                      } else{
                          quoteValidate(recTypeId,isNotModify,dataEntity);
                      }
                }
            }
        }
    }

    /**
     * 校验收款单是否引用
     * @param id  收款单类型id
     * @param isNotModify 是否未修改
     */
    private void quoteValidate(Long id,Boolean isNotModify,ExtendedDataEntity dataEntity){
        // The error needs both a key-field change and at least one cas_recbill whose receivingtype
        // is this id; the exists query still runs even when nothing changed.
        QFilter qFilterType = new QFilter("receivingtype", "=", id);
        boolean existRecBill = QueryServiceHelper.exists("cas_recbill", new QFilter[]{qFilterType});
        if(!isNotModify && existRecBill){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("收款类型已被引用，不允许修改编码、名称、参与应收结算、业务类型。", "ReceivingBillTypeSaveOp_0", "fi-cas-opplugin"));
         }
    }
}
