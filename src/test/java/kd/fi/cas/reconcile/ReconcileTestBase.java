package kd.fi.cas.reconcile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Loads a data file of src/test/resources/reconcile as the runner does, and runs operations. */
abstract class ReconcileTestBase {

    static void load(String name) {
        try (InputStream in = ReconcileTestBase.class.getResourceAsStream("/reconcile/" + name)) {
            Database.reset();
            Runner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static OperationResult run(String op, String entity, OperateOption option, Object... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, option == null ? OperateOption.create() : option);
    }

    static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    /** A stored bill changed by the given JSON properties (not stored again). */
    static DynamicObject edited(String entity, Object pk, String json) {
        DynamicObject bill = Store.get(entity, pk);
        JSONObject changes = JSON.parseObject(json, Feature.OrderedField);
        DynamicObject changed = Store.fromJson(bill.getDynamicObjectType(), changes);
        changes.keySet().forEach(k -> bill.set(k, changed.get(k)));
        return bill;
    }

    static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getAllErrorOrValidateInfo().forEach(i -> text.append('|').append(i.getMessage()));
        return text.toString();
    }
}
