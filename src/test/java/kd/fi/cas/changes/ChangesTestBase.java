package kd.fi.cas.changes;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Loads a test's data ({"store": ..., "sql": [...]}) as the runner does and performs operations. */
abstract class ChangesTestBase {

    static void load(String json) {
        Runner.load(JSON.parseObject(json));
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
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ":" + i.getMessage())
                .collect(Collectors.toList());
    }

    static long count(String sql) {
        return DB.query(DBRoute.of("cas"), sql, new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
