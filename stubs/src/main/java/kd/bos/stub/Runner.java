/*
 * Stand-in for the host platform: runs one operation as a user would perform it.
 * Runner <data.json> <entity> <operation> [pk ...]
 * loads the data file ({"context": {...}, "store": {"<entity>": [bill, ...]}, "sql": ["...", ...],
 * "bills": [bill, ...]}) into the request context, the store and the database, performs the
 * operation through OperationServiceHelper.executeOperate on the bills of those pks (or all of
 * them) and prints the OperationResult, each operation performed inside it (entity, operation, pks,
 * options) and then the store as JSON. The bills are the entity's
 * stored ones, or, when the file has "bills", those: the bills as the user edited them on the form,
 * not yet stored. An "option" object ({"name": "value", ...}) gives the operation's option
 * variables, as the form or the calling service would set them.
 * A "cache" object ({"<region>": {"<key>": value}}) fills application cache regions, as a form
 * would have left them for the operation; a value that is not text is put as its JSON text.
 */
package kd.bos.stub;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Runner <data.json> <entity> <operation> [pk ...]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        load(data);
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray edited = data.getJSONArray("bills");
        if (edited == null) {
            bills.addAll(Store.find(args[1]));
        } else {
            for (int i = 0; i < edited.size(); i++) {
                DynamicObject bill = Store.fromJson(Store.type(args[1]), edited.getJSONObject(i));
                bill.getDataEntityState().setFromDatabase(Store.get(args[1], bill.getPkValue()) != null);
                bills.add(bill);
            }
        }
        if (args.length > 3) {
            List<Object> pks = Arrays.stream(args, 3, args.length).map(Store::key).collect(Collectors.toList());
            bills.removeIf(bill -> !pks.contains(Store.key(bill.getPkValue())));
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = data.getJSONObject("option");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], bills.toArray(), option);
        out.print(result);
        for (String nested : OperationServiceHelper.nested()) {
            out.println("nested operation: " + nested);
        }
        out.println(JSON.toJSONString(Store.toJson(), true));
    }

    /** Loads a data file's context, store and SQL statements. */
    public static void load(JSONObject data) {
        RequestContext.load(data.getJSONObject("context"));
        Store.clear();
        Store.declare(data.getJSONObject("types"));
        Store.load(data.getJSONObject("store"));
        JSONObject cache = data.getJSONObject("cache");
        if (cache != null) {
            for (String region : cache.keySet()) {
                cache.getJSONObject(region).forEach((key, value) -> kd.bos.entity.cache.AppCache.get(region)
                        .put(key, value instanceof String ? value : JSON.toJSONString(value)));
            }
        }
        JSONArray sql = data.getJSONArray("sql");
        if (sql != null) {
            for (int i = 0; i < sql.size(); i++) {
                DB.execute(DBRoute.of("cas"), sql.getString(i));
            }
        }
    }
}
