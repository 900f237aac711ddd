/*
 * Checks the save operation of payment-information change bills against data loaded into the store
 * through JobTestSupport. One test saves a receiving-account change and expects the row to get its
 * account id, account name, bank name and bank number from the matching bank account and its bank,
 * and the bill to get its source bill type. The other saves five bills that each break one rule
 * and expects none to succeed, with one message per bill, prefixed by its id.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

public class PayInfoChgSaveOpTest extends JobTestSupport {

    @Test
    public void saveFillsChangedReceivingAccount() {
        // Account 300 belongs to company 200 and shares currency 1 with the change bill, so it
        // matches row 31, whose payee org is 200. Account 301 belongs to company 999, so row 32
        // cannot use it even though its number is given.
        loadData("""
            {"store": {
              "bd_accountbanks": [{"id": 300, "bankaccountnumber": "6222", "acctstatus": "normal", "company": {"id": 200},
                 "openorg": {"id": 200, "name": "Payee Org"}, "currency": [{"fbasedataid": {"id": 1}}],
                 "bank": {"id": 40, "bebank": {"id": 50}}},
                {"id": 301, "bankaccountnumber": "6333", "acctstatus": "normal", "company": {"id": 999}, "currency": [{"fbasedataid": {"id": 1}}]}],
              "bd_bebank": [{"id": 50, "name": "Bank of Test", "provincetxt": "P", "citytxt": "C", "union_number": "102"}],
              "bos_entityobject": [{"id": 9001, "number": "cas_paybill", "name": "Payment"}]}}""");
        // bill(...) builds an unsaved bill of the given type from JSON; the save run below is what
        // persists it.
        DynamicObject chg = bill("cas_paychgbill", """
            {"billno": "ZF001", "billstatus": "A", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 10,
             "org": {"id": 100}, "sourcecurrency": {"id": 1},
             "entrys": [{"id": 31, "payeetype": "bos_org", "recerid": 200, "changerecacctbank": "6222"},
                        {"id": 32, "payeetype": "bos_org", "recerid": 200, "changerecacctbank": "6333", "chgpayeeaccbankid": 5}]}""");
        OperationResult result = run("save", "cas_paychgbill", null, chg);
        // An empty list means the save raised no validation message for any bill.
        assertEquals(Collections.emptyList(), pkMessages(result));
        DynamicObject saved = find("cas_paychgbill", "billno", "ZF001").get(0);
        // Rows keep their JSON order, so index 0 is row 31 and index 1 is row 32.
        DynamicObject row = saved.getDynamicObjectCollection("entrys").get(0);
        // Account 300 is chosen because its number matches changerecacctbank 6222. The account
        // name comes from its openorg, and the bank name and union number come from its bebank 50.
        assertEquals(300L, row.getLong("chgpayeeaccbankid"));
        assertEquals("Payee Org", row.getString("chgaccountname"));
        assertEquals("Bank of Test", row.getString("afterrecerbankname"));
        assertEquals("102", row.getString("afterrecbanknumber"));
        // The source type cas_paybill resolves to the bos_entityobject row with that number, id
        // 9001.
        assertEquals(9001L, saved.getDynamicObject("sbilltype").getLong("id"));
        // an account the payee org may not use is not taken
        assertNull(saved.getDynamicObjectCollection("entrys").get(1).get("chgpayeeaccbankid"));
    }

    @Test
    public void saveChecksRefuseConflictingChanges() {
        // Pay bill 10 already has changestatus 1 and an open change bill ZF009 by applyuser 1,
        // whose row points at source entry 77. Account 300 has no bank interface.
        loadData("""
            {"store": {
              "cas_paybill": [{"id": 10, "changestatus": "1"}],
              "cas_paychgbill": [{"id": 2001, "billno": "ZF009", "sourcebillid": 10, "iscashconfirm": "0", "applyuser": {"id": 1, "name": "Ann"},
                 "entrys": [{"sourceentryid": 77}]}],
              "bd_accountbanks": [{"id": 300, "issetbankinterface": false}]}}""");
        // One row changes both the payee's real name and the receiving account.
        DynamicObject bothChanged = bill("cas_paychgbill", """
            {"id": 2002, "billno": "ZF002", "chgtype": "recchg", "sourcetype": "cas_agentpaybill", "sourcebillid": 11,
             "entrys": [{"afterrecername": "New Name", "changerecacctbank": "6222"}]}""");
        // Its source, pay bill 10, is already under change, so the message names ZF009 and its
        // applicant.
        DynamicObject pending = bill("cas_paychgbill", """
            {"id": 2003, "billno": "ZF003", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 10,
             "entrys": [{"changerecacctbank": "6222"}]}""");
        // A pay-apply source is checked by entry, and source entry 77 already belongs to ZF009.
        DynamicObject sameApplyEntry = bill("cas_paychgbill", """
            {"id": 2004, "billno": "ZF004", "chgtype": "recchg", "sourcetype": "cas_payapplybill", "sourcebillid": 12,
             "entrys": [{"sourceentryid": 77, "changerecacctbank": "6222"}]}""");
        // The settlement number is N1 both before and after the change, so nothing differs.
        DynamicObject unchanged = bill("cas_paychgbill", """
            {"id": 2005, "billno": "ZF005", "chgtype": "recchg", "sourcetype": "cas_agentpaybill",
             "entrys": [{"aftersettletnumber": "N1", "settletnumber": "N1"}]}""");
        // The channel moves from counter to bei while payer account 300 lacks the bank interface.
        DynamicObject beiWithoutInterface = bill("cas_paychgbill", """
            {"id": 2006, "billno": "ZF006", "chgtype": "paychg", "sourcetype": "cas_agentpaybill",
             "entrys": [{"afterpaychannel": "bei", "paychannel": "counter", "payeracctbank": {"id": 300, "issetbankinterface": false}}]}""");
        // All five bills go through one call, and pkMessages reports each failure as "id:message".
        OperationResult result = run("save", "cas_paychgbill", option("needValid", "true"),
                bothChanged, pending, sameApplyEntry, unchanged, beiWithoutInterface);
        // Every bill is refused, so no key is listed as successful.
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Arrays.asList(
                "2002:收款人实名和收款账号不允许同时变更，请修改后再操作。",
                "2003:该单据正在进行收付款信息变更流程中，请等待该单据（编号：ZF009；变更人：Ann）完成变更后再次发起变更。",
                "2004:支付信息变更单已存在，请等待单据（编号ZF009）完成变更后再次发起变更。",
                "2005:支付信息无变更，请重新填写。",
                "2006:支付渠道已变更为银企互联，付款银行账号必须开通银企接口。"), pkMessages(result));
    }
}
