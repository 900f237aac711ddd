/*
 * Validates each row of a fund flow item import before it is written, and finishes the stored item
 * after import. When the import type is not "new", beforeImportData refuses to overwrite an item
 * that is already enabled. It also requires a create org that exists in bos_org. When the row's
 * parent number matches an existing cas_fundflowitem, it writes that parent's id back into the
 * row's parent map. Any failure is added to importlogs and the row is dropped by returning false.
 * afterImportData reloads the imported item, marks it audited, derives direction, level and long
 * number from its parent, and runs the save operation on it.
 */
package kd.fi.cas.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DirectionEnum;

/**
 * 资金流向导入插件
 */
public class FundFlowItemImportOp implements IImportPlugin {
    // 不为空字段判断
    public void checkNull(Map<String, Object> data, String field,String comment)throws Exception {
        // A missing key and an explicit null value both fail the check; an empty string passes.
        Object o = data.get(field);
        if (o == null){
            throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。","FundFlowItemImportOp_3","fi-cas-opplugin"),comment));
        }
    }
    @Override
    public boolean  beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        IImportPlugin.super.beforeImportData(data, option, importlogs);
        try {
            //新增直接导入
            if(!"new".equals(option.get("importtype"))){
                //判断覆盖已启用数据，禁止覆盖
                DynamicObject fFItem = QueryServiceHelper.queryOne("cas_fundflowitem", "id,enable,status", new QFilter[] {new QFilter("number", QCP.equals, data.get("number")) });
                // Only an existing item whose enable value is "1" blocks the overwrite; an unknown
                // number or a disabled item goes through.
                if (fFItem !=null && "1".equals(fFItem.getString("enable"))) {
                    throw new Exception(ResManager.loadKDString("已启用状态数据不允许覆盖。","FundFlowItemImportOp_0","fi-cas-opplugin"));
                }
            }
            checkNull(data,"createorg",ResManager.loadKDString("创建组织","FundFlowItemImportOp_1","fi-cas-opplugin"));
            // The create org value is read as JSON text, and only its number is used for the
            // bos_org existence check.
            HashMap<String, Object> valueMap = JSONUtils.cast(data.get("createorg").toString(), HashMap.class);
            Object number = valueMap.get("number");// 获取组织
            QFilter qFilter = new QFilter("number",QCP.equals,number);
            boolean exists =QueryServiceHelper.exists("bos_org", new QFilter[] {qFilter });
            if (!exists){
                throw new KDBizException(ResManager.loadKDString("该“创建组织”不存在。","FundFlowItemImportOp_2","fi-cas-opplugin"));
            }
            Map<String, String> _parent = (Map<String, String>)data.get("parent");
            // A row with no parent is accepted as it stands.
            if(_parent ==null){
                return true;
            }
            DynamicObject parentFFitem = QueryServiceHelper.queryOne("cas_fundflowitem", "id,direction,property", new QFilter[] {new QFilter("number", QCP.equals, _parent.get("number")) });
            // A parent number that matches no item is not an error here; the row is accepted
            // without an id.
            if(parentFFitem==null){
                return true;
            }
            // The id is written into the same map the importer reads, so the parent can be bound
            // by id rather than only by number.
            _parent.put("id",parentFFitem.getString("id"));
        }catch (Exception exc){
            //判断异常信息
            if (exc instanceof KDBizException) {
                importlogs.add(new ImportLog(exc.getMessage()));
            }else{
                importlogs.add(new ImportLog(exc.getMessage()));
            }
            // Both exception kinds are logged by message alone, and returning false skips this
            // row.
            return false;
        }
        return true;
    }
    @Override
    public void afterImportData(List<Object> pkIds,List<ImportLog> importlogs) {
        IImportPlugin.super.afterImportData(pkIds, importlogs);
        // Only the first key in pkIds is loaded, so the list must hold at least one id.
        DynamicObject fFItem = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "cas_fundflowitem");
        //导入后直接变成已审核状态
        fFItem.set("status", BillStatusEnum.AUDIT.getValue());
        // 设置资金流向明细的其他字段
        DynamicObject parentFFItem = fFItem.getDynamicObject("parent");
        if(parentFFItem!=null){
            /** 对方余额及流量性质*/
            if (!DirectionEnum.INOROUT.getValue().equals(parentFFItem.getString("direction"))) {
                fFItem.set("direction", parentFFItem.getString("direction"));
            }
            /** 级次*/
            fFItem.set("level", parentFFItem.getInt("level") + 1);
            /** 形成长编码*/
            fFItem.set("longnumber", parentFFItem.getString("longnumber") + "." + fFItem.getString("number"));
        }
        OperationServiceImpl impl = new OperationServiceImpl();
        // Running the save operation with a null option stores the audited status and the derived
        // fields together.
        impl.invokeOperation("save", new DynamicObject[]{fFItem}, null);
    }
}
