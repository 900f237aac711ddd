package kd.fi.cas;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Database;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** What the job tests share: data loaded and operations performed as the runner does it. */
public abstract class JobTestSupport {

    /** Loads data as the runner loads a data file ({"context": ..., "store": ..., "sql": [...]}), on an empty database. */
    protected static JSONObject loadData(JSONObject data) {
        Database.reset();
        Runner.load(data);
        return data;
    }

    protected static JSONObject loadData(String json) {
        return loadData(JSON.parseObject(json, Feature.OrderedField));
    }

    /** Loads a data file of the test resources (path from the root). */
    protected static JSONObject loadResource(String path) {
        try (InputStream in = JobTestSupport.class.getResourceAsStream(path)) {
            return loadData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads only store entities ({"entity": [objects], ...}). */
    protected static void loadStore(String storeJson) {
        loadData("{\"store\": " + storeJson + "}");
    }

    /** Performs the operation on the bills (pks or objects); a null option is an empty one. */
    protected static OperationResult run(String op, String entity, OperateOption option, Object... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, option == null ? OperateOption.create() : option);
    }

    protected static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    protected static DynamicObject stored(String entity, Object pk) {
        return Store.get(entity, pk);
    }

    /** The stored objects whose property (path) has the value. */
    protected static List<DynamicObject> find(String entity, String property, Object value) {
        return Store.find(entity, new QFilter(property, "=", value));
    }

    /** A bill as the user edited it on the form, not yet stored (the runner's "bills"). */
    protected static DynamicObject bill(String entity, String json) {
        DynamicObject bill = Store.fromJson(Store.type(entity), JSON.parseObject(json));
        bill.getDataEntityState().setFromDatabase(Store.get(entity, bill.getPkValue()) != null);
        return bill;
    }

    /** A stored bill changed by the given JSON properties (not stored again). */
    protected static DynamicObject edited(String entity, Object pk, String json) {
        DynamicObject bill = Store.get(entity, pk);
        JSONObject changes = JSON.parseObject(json, Feature.OrderedField);
        DynamicObject changed = Store.fromJson(bill.getDynamicObjectType(), changes);
        changes.keySet().forEach(k -> bill.set(k, changed.get(k)));
        return bill;
    }

    /** Every validation or error message, in order. */
    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** The messages of the bill with that pk. */
    protected static List<String> messages(OperationResult result, Object pk) {
        return result.getAllErrorOrValidateInfo().stream().filter(i -> String.valueOf(pk).equals(String.valueOf(i.getPkValue())))
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** Every message as "pk:message". */
    protected static List<String> pkMessages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ":" + i.getMessage()).collect(Collectors.toList());
    }

    /** The result's message, then "|" and each validation or error message. */
    protected static String text(OperationResult result) {
        return (result.getMessage() == null ? "" : result.getMessage()) + messages(result).stream().map(m -> "|" + m).collect(Collectors.joining());
    }

    protected static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of("cas"), statement);
        }
    }

    /** The first column of the query's first row, as text (null without a row). */
    protected static String one(String query) {
        return DB.query(DBRoute.of("cas"), query, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The amount equals the expected one (a number or its text), whatever its scale. */
    protected static void assertAmount(Object expected, BigDecimal actual) {
        assertEquals(actual.toPlainString(), 0, new BigDecimal(expected.toString()).compareTo(actual));
    }
}
