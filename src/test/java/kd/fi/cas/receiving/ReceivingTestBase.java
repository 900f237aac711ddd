/*
 * Builds the receipt fixtures for the receiving tests. BASE holds the shared store data, recBill
 * renders one receipt as JSON with overrides laid on top, and load merges a test's own entities
 * over BASE and hands them, with a fixed user and org context, to loadData. The run overloads
 * supply a new OperateOption and the cas_recbill entity to the inherited runner, and they accept
 * either DynamicObject bills or Long ids, as the tests pass both.
 */
package kd.fi.cas.receiving;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

/** The receiving tests' shared base data and the calls they make, as the runner makes them. */
abstract class ReceivingTestBase extends JobTestSupport {

    /** Org 100 (initialized), a bank account in CNY, settle types by category, a sales receiving type. */
    static final String BASE = """
        {"bos_org": [{"id": 100, "number": "ORG1", "name": "Org One"}, {"id": 200, "number": "ORG2", "name": "Org Two"}],
         "bos_user": [{"id": 1001, "number": "U1", "name": "cashier"}],
         "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2, "sign": "¥"}, {"id": 2, "number": "USD", "amtprecision": 2}],
         "bd_settlementtype": [{"id": 11, "settlementtype": "0"}, {"id": 12, "settlementtype": "1"}, {"id": 13, "settlementtype": "4"}],
         "bd_period": [{"id": 9, "begindate": "2024-01-01", "enddate": "2024-12-31"}],
         "cas_cashmgtinit": [{"id": 5, "org": {"id": 100}, "isfinishinit": true, "currentperiod": {"id": 9}, "startperiod": {"id": 9}}],
         "bd_accountbanks": [{"id": 301, "bankaccountnumber": "6222001", "acctstatus": "normal", "company": {"id": 100},
                              "currency": [{"fbasedataid": {"id": 1}}]}],
         "cas_receivingbilltype": [{"id": 101, "number": "RT-01", "name": "Sales", "ispartreceivable": true, "biztype": "sale"}],
         "cas_bankjournal": [], "cas_cashjournal": [], "cas_paybill": []}""";

    /** A receipt of org 100 in CNY to account 301 with one row of the amount; extra overrides fields. */
    static String recBill(long id, String status, int amount, String extra) {
        // %1$d fills the id, the bill number and the row id, so bill 1 gets row 11 and bill 201
        // gets row 2011. %3$d sets the header amount and both row amounts, so by default the
        // single row adds up to the header.
        JSONObject bill = JSON.parseObject(String.format("""
            {"id": %1$d, "billno": "REC-%1$d", "billstatus": "%2$s", "org": {"id": 100}, "currency": {"id": 1},
             "basecurrency": {"id": 1}, "exchangerate": 1, "receivingtype": {"id": 101}, "settletype": {"id": 11},
             "accountbank": {"id": 301}, "bizdate": "2024-03-01", "auditdate": "2024-03-02", "actrecamt": %3$d,
             "payername": "Customer A", "txt_description": "", "entry": [{"id": %1$d1, "e_actamt": %3$d, "e_receivableamt": %3$d}],
             "draftbill": [], "cas_draftinfo": []}""", id, status, amount));
        // Keys in extra replace the default keys wholesale, so an "entry" override drops the
        // default row instead of merging into it.
        if (extra != null) {
            bill.putAll(JSON.parseObject(extra));
        }
        // For a new bill, the header id and the id of the first row are removed. When extra
        // replaced entry, that first row is the override's row.
        if (id == 0) {
            bill.remove("id");
            bill.getJSONArray("entry").getJSONObject(0).remove("id");
        }
        return bill.toJSONString();
    }

    /** Loads the base data, then the given entities (each "entity": [objects]) over it. */
    static void load(String more) {
        JSONObject store = JSON.parseObject(BASE);
        if (more != null) {
            // The same wholesale replacement applies here: an entity given in more replaces BASE's
            // whole list for that entity.
            store.putAll(JSON.parseObject(more));
        }
        // User 1001 and org 100 match BASE's user and its one initialized org.
        JSONObject data = JSON.parseObject("{\"context\": {\"userId\": 1001, \"userName\": \"cashier\", \"orgId\": 100}}");
        data.put("store", store);
        loadData(data);
    }

    static OperationResult run(String op, Object... bills) {
        return run(op, OperateOption.create(), bills);
    }

    static OperationResult run(String op, OperateOption option, Object... bills) {
        return run(op, "cas_recbill", option, bills);
    }
}
