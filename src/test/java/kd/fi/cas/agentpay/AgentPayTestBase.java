/*
 * Builds agent pay bills from a JSON template and combines them with a fixed fixture and per-test
 * entities into one store for loadData. The class also shortens the base class's run and lookup
 * calls to the agent pay entity. Tests build and alter bills as JSON, load them, then run
 * operations and read back what was stored.
 */
package kd.fi.cas.agentpay;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

/** A small org with a bank account and agent pay bills of two rows (100 and 50.5), as the runner loads them. */
abstract class AgentPayTestBase extends JobTestSupport {

    /**
     * Store every load starts from: user 7 and org 100 match the context that load sets, account
     * 30 lists only currency 1, and bank 60 is the payee bank of both template rows.
     */
    static final String BASE = """
        {"bos_org": [{"id": 100, "name": "Org A"}],
         "bos_user": [{"id": 7, "name": "cashier"}],
         "cas_cashmgtinit": [{"id": 1, "org": {"id": 100}, "isfinishinit": true}],
         "bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222001", "company": {"id": 100}, "acctstatus": "normal",
                              "currency": [{"fbasedataid": {"id": 1}}]}],
         "bd_bebank": [{"id": 60, "union_number": "102100000001", "provincetxt": "Guangdong", "citytxt": "Shenzhen"}]}""";

    /**
     * Template with $ID placeholders; its rows, 100 and 50.5, add up to the 150.5 header and local
     * amounts at rate 1, so an untouched bill is consistent.
     */
    static final String BILL = """
        {"id": $ID, "billno": "AP$ID", "billstatus": "A", "org": {"id": 100}, "currency": {"id": 1},
         "basecurrency": {"id": 1, "amtprecision": 2}, "exchangerate": 1, "payeracctbank": {"id": 30},
         "settletype": {"id": 40, "settlementtype": "0"}, "paymenttype": {"id": 50, "biztype": "other"},
         "bizdate": "2024-03-01", "paymentchannel": "counter", "payamount": 150.5, "localamt": 150.5,
         "entry": [{"id": $ID1, "seq": 1, "payeename": "Zhang San", "e_amount": 100, "e_localamt": 100, "e_encryptamount": "100",
                    "paystatus": "OP", "payeeacctbank": "6228001", "payeebankname": "ICBC", "payeebank": {"id": 60}},
                   {"id": $ID2, "seq": 2, "payeename": "Li Si", "e_amount": 50.5, "e_localamt": 50.5, "e_encryptamount": "50.5",
                    "paystatus": "OP", "payeeacctbank": "6228002", "payeebankname": "ICBC", "payeebank": {"id": 60}}]}""";

    /** A bill of the fixture with id (rows id*10+1, id*10+2), status and header values overridden by the JSON given. */
    static JSONObject bill(long id, String status, String overrides) {
        // Row ids come from the placeholders, so bill 3 gets rows 31 and 32, the ids bitback
        // selects.
        JSONObject bill = JSON.parseObject(BILL.replace("$ID1", String.valueOf(id * 10 + 1)).replace("$ID2", String.valueOf(id * 10 + 2))
                .replace("$ID", String.valueOf(id)));
        bill.put("billstatus", status);
        // Overrides replace whole top-level values, so a nested object such as settletype must be
        // given in full.
        bill.putAll(JSON.parseObject(overrides == null ? "{}" : overrides));
        return bill;
    }

    /** Row i (0-based) of a bill, to change before loading. */
    static JSONObject row(JSONObject bill, int i) {
        return bill.getJSONArray("entry").getJSONObject(i);
    }

    /** Loads the fixture, the extra store entities (JSON object text) and the agent pay bills. */
    static void load(String extra, JSONObject... bills) {
        JSONObject store = JSON.parseObject(BASE);
        // An extra list replaces the fixture list of the same name rather than adding to it.
        store.putAll(JSON.parseObject(extra == null ? "{}" : extra));
        // The cast to Object[] makes List.of build a List<Object>, which the JSONArray constructor
        // accepts.
        store.put("cas_agentpaybill", new JSONArray(List.of((Object[]) bills)));
        JSONObject data = JSON.parseObject("{\"context\": {\"userId\": 7, \"orgId\": 100}}");
        data.put("store", store);
        loadData(data);
    }

    static OperationResult run(String op, OperateOption option, Object... pks) {
        return run(op, "cas_agentpaybill", option, pks);
    }

    static DynamicObject stored(long id) {
        return stored("cas_agentpaybill", id);
    }

    static DynamicObject storedRow(long id, int i) {
        return stored(id).getDynamicObjectCollection("entry").get(i);
    }
}
