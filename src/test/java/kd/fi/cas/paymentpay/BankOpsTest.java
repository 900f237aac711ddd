/*
 * Drives the bank-facing operations on payment bills: committing to internal settlement, syncing
 * the bank payment status, triggering and cancelling payment, charge-back and bounced-draft
 * handling. Each test builds bills with PayTestBase.bill, overriding fields through extra JSON.
 * Most batches mix one passing bill with failing ones. The test then checks the success ids, the
 * joined message text from text, and the stored rows read through stored and find.
 */
package kd.fi.cas.paymentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.helper.CasBotpHelper;

public class BankOpsTest extends PayTestBase {

    /**
     * These payee bank fields are appended to the bills in the internal-settlement test, so the
     * bills carry payee bank details.
     */
    private static final String PAYEE = "'recbanknumber':'102100','recaccbankname':'ICBC','payeebanknum':'6200'";

    @Test
    public void commitToInternalSettlementSendsBillAndStoresItsAcceptanceBill() {
        // Bills 1 and 3 use payer account 23, while bill 2 keeps the default account 21. Bill 3 is
        // status D instead of C. Only bill 1 passes, and the three refusal messages are expected
        // together in the text.
        load("{'cas_paybill':[" + bill(1, "C", "'payeracctbank':{'id':23}," + PAYEE) + "," + bill(2, "C", PAYEE) + ","
                + bill(3, "D", "'payeracctbank':{'id':23}," + PAYEE) + "]}");
        OperationResult result = run("commitbeifm", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        String messages = text(result);
        assertTrue(messages.contains("付款账户为内部账户时才能提交内部结算。"));
        assertTrue(messages.contains("收款方省为空，不能提交内部结算。"));
        assertTrue(messages.contains("只有已审核状态的单据允许提交内部结算。"));
        DynamicObject sent = stored("cas_paybill", 1);
        // The committed bill moves to status E and records cashier 1001. Bill 1 gets exactly one
        // acceptance bill, and refused bill 2 gets none.
        assertEquals("E", sent.getString("billstatus"));
        assertEquals(1001L, sent.getLong("cashier"));
        assertEquals(1, find("ifm_payacceptancebill", "sourcebillid", 1L).size());
        assertTrue(find("ifm_payacceptancebill", "sourcebillid", 2L).isEmpty());
    }

    @Test
    public void syncBankStatusPaysOrResetsBillsByTheBankResult() {
        String bei = "'iscommitbe':true,'paymentchannel':'bei'";
        // Both bank bills are status C. Bill 1's bank state TS leads to payment, and bill 2's TF
        // leads to a return. Bill 3 is already status C, so it fails the in-payment precondition.
        load("{'cas_paybill':[" + bill(1, "E", bei) + "," + bill(2, "E", bei + ",'bankpayingid':77") + "," + bill(3, "C", bei) + "],"
                + "'bei_bankpaybill':[{'id':71,'sourcebillid':1,'billstatus':'C','bankpaystate':'TS'},"
                + "{'id':72,'sourcebillid':2,'billstatus':'C','bankpaystate':'TF','bankmsg':'account closed'}]}");
        OperationResult result = run("syncbankbillstatus", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Arrays.asList(1L, 2L), result.getSuccessPkIds());
        assertTrue(text(result).contains("只有付款处理中且提交银企的非内部结算的单据才能同步银行单据状态。"));
        assertEquals("D", stored("cas_paybill", 1).getString("billstatus"));
        DynamicObject back = stored("cas_paybill", 2);
        // The failed bill returns to C, is marked repulsed with the bank message as its reason,
        // and has bankpayingid reset to 0.
        assertEquals("C", back.getString("billstatus"));
        assertTrue(back.getBoolean("isrepulsed"));
        assertEquals("account closed", back.getString("repulsedreason"));
        assertEquals(0L, back.getLong("bankpayingid"));
    }

    @Test
    public void payTriggerAndCancelPayCheck() {
        load("{'cas_paybill':[" + bill(1, "D", "") + "," + bill(2, "D", "'hotaccount':'2'") + ","
                + bill(3, "D", "'payeracctbank':{'id':24,'acctstatus':'closed'}") + "]}");
        // synctrigger must succeed for bills 1 and 2 before cancelpay runs. In cancelpay, bill 3's
        // closed payer account draws the closed-account message, and bill 2, with hotaccount 2, is
        // refused with the other message.
        assertTrue(run("synctrigger", "cas_paybill", null, 1L, 2L).isSuccess());
        OperationResult result = run("cancelpay", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertTrue(text(result).contains("付款单已发生红冲业务，无法取消付款。"));
        assertTrue(text(result).contains("付款账户状态是已销户状态不允许操作取消付款。"));
    }

    @Test
    public void chargeBackDropsTheSourceLinkOfBillsThatMayGoBack() {
        String source = "'sourcebilltype':'ap_payapply','sourcebillid':5";
        // Bill 1 is audited, has a source and gets a saved BOTP relation, so it is charged back.
        // Bill 2 has no source bill, and bill 3 is status A, so both are refused.
        load("{'cas_paybill':[" + bill(1, "C", source) + "," + bill(2, "C", "") + "," + bill(3, "A", source) + "],"
                + "'ap_payapply':[{'id':5,'billno':'AP-5'}]}");
        CasBotpHelper.saveRelation("ap_payapply", 5L, "cas_paybill", 1L);
        OperationResult result = run("chargeback", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertTrue(text(result).contains("没有源单的单据不能退单。"));
        assertTrue(text(result).contains("单据状态不允许退单。"));
        // After the charge-back, the BOTP link from ap_payapply 5 to bill 1 is gone.
        assertTrue(CasBotpHelper.getSrcBillByDestBill(1L, "cas_paybill", "ap_payapply").isEmpty());
    }

    @Test
    public void renoteBooksTheBouncedDetailOnItsPaymentBill() {
        // Detail 801 is unconfirmed with a refund source and is accepted. Detail 802 is already
        // confirmed (receredtype 1) and detail 803 has no refund source, so both are refused.
        load("{'cas_paybill':[" + bill(1, "D", "") + "],'bei_transdetail_cas':["
                + "{'id':801,'receredtype':'0','creditamount':800,'refundsource':'bank','company':{'id':100}},"
                + "{'id':802,'receredtype':'1','creditamount':800,'refundsource':'bank','company':{'id':100}},"
                + "{'id':803,'receredtype':'0','company':{'id':100}}]}");
        assertTrue(text(run("renote", "bei_transdetail_cas", option("billType", "cas_paybill", "billId", "1", "detailId", "802"), 802L))
                .contains("请选择待确认的流水进行退票处理。"));
        assertTrue(text(run("renote", "bei_transdetail_cas", option("billType", "cas_paybill", "billId", "1", "detailId", "803"), 803L))
                .contains("不可选择退票来源为空的流水进行退票处理。"));
        assertTrue(run("renote", "bei_transdetail_cas", option("billType", "cas_paybill", "billId", "1", "detailId", "801"), 801L).isSuccess());
        // Renote confirms detail 801, and the bill's totalrefundedamt becomes the detail's
        // creditamount of 800.
        assertEquals("1", stored("bei_transdetail_cas", 801).getString("receredtype"));
        assertAmount(800, stored("cas_paybill", 1).getBigDecimal("totalrefundedamt"));
    }
}
