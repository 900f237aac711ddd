package kd.fi.cas.paymentsave;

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
abstract class PaymentSaveTestBase {

    static void load(String storeJson) {
        Store.clear();
        Store.load(JSON.parseObject(storeJson));
    }

    static DynamicObject stored(String entity, long id) {
        return Store.get(entity, id);
    }

    static OperationResult run(String op, String entity, OperateOption option, Object... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, option == null ? OperateOption.create() : option);
    }

    static OperateOption option(String... keyValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            option.setVariableValue(keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
