package kd.fi.cas.closeinit;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** Loads a test's data into an empty store and performs operations as the runner does. */
abstract class CloseInitTestBase {

    static void load(String storeJson) {
        Store.clear();
        Store.load(JSON.parseObject(storeJson));
    }

    /** A bill that is not stored yet. */
    static DynamicObject bill(String entity, String json) {
        return Store.fromJson(Store.type(entity), JSON.parseObject(json));
    }

    static OperationResult run(String op, String entity, Object... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, OperateOption.create());
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
