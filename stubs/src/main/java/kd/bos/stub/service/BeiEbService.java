/*
 * Stand-in for the host platform: the bank interface's bill status service. sync(bankEntity,
 * idsJson) answers, for each bill id of the JSON list, the state of the bank bill (of bankEntity)
 * whose "sourcebillid" is that id, as a JSON list of {payBillId, statusCode, bitBack,
 * bitbackopinion, errMsg}. The bank bill's states are its "bankpaystate" and the "status" of its
 * "entrys" rows: all successful ("success" in the text, or the payment state "TS") gives SUCCESS;
 * any failed or sent back ("fail", "back", "refuse", or "TF") gives ROLLBACK, with the bank's
 * "bankmsg" as opinion; anything else (still in the bank, or no bank bill) gives ERROR.
 */
package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BeiEbService {

    public String sync(String bankEntity, String billIdsJson) {
        JSONArray answers = new JSONArray();
        for (Object billId : JSON.parseArray(billIdsJson)) {
            JSONObject answer = new JSONObject(true);
            answer.put("payBillId", DynamicObject.toLong(billId));
            List<DynamicObject> bankBills = Store.find(bankEntity, new QFilter("sourcebillid", "=", billId));
            List<String> states = new ArrayList<>();
            for (DynamicObject bankBill : bankBills) {
                states.add(bankBill.getString("bankpaystate"));
                bankBill.getDynamicObjectCollection("entrys").forEach(row -> states.add(row.getString("status")));
            }
            states.removeIf(String::isEmpty);
            String code = "ERROR";
            if (states.stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).matches(".*(fail|back|refuse).*|tf"))) {
                code = "ROLLBACK";
                answer.put("bitBack", true);
                answer.put("bitbackopinion", bankBills.get(0).getString("bankmsg"));
            } else if (!states.isEmpty() && states.stream().allMatch(s -> s.toLowerCase(Locale.ROOT).matches(".*success.*|ts"))) {
                code = "SUCCESS";
            } else {
                answer.put("errMsg", bankBills.isEmpty() ? "No bank bill for bill " + billId : "Bank bill state: " + states);
            }
            answer.put("statusCode", code);
            answers.add(answer);
        }
        return answers.toJSONString();
    }
}
