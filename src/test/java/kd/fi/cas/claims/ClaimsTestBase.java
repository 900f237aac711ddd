package kd.fi.cas.claims;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Loads a data file of src/test/resources/claims as the runner does, and runs operations. */
abstract class ClaimsTestBase {

    static JSONObject load(String name) {
        try (InputStream in = ClaimsTestBase.class.getResourceAsStream("/claims/" + name)) {
            Database.reset();
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            Runner.load(data);
            return data;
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

    static DynamicObject get(String entity, Object pk) {
        return Store.get(entity, pk);
    }

    /** The messages of the bill with that pk. */
    static List<String> messages(OperationResult result, Object pk) {
        return result.getAllErrorOrValidateInfo().stream().filter(i -> String.valueOf(pk).equals(String.valueOf(i.getPkValue())))
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
