/*
 * Checks three operations on receipt-change bills: delete, save and chgvoucher. Deleting a draft
 * change bill undoes what it held: the source receipt's status returns to the value kept in
 * bbillstatus, its draft-bill log is flagged deleted and its amount is returned, and its BOTP
 * tracker link is removed. Save takes a mutex lock on each source receipt and refuses a source
 * that is already locked or already under another change. chgvoucher reverses the original
 * receipt's voucher and builds a new one.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.helper.MutexServiceHelper;

public class RecBillChangeOpsTest extends JobTestSupport {

    @Test
    public void deleteGivesBackSourceStatusDraftsAndLink() {
        // BG001 is a draft (A) and BG002 is submitted (B); both keep D as their source's status
        // from before the change. The draft log ties draft 70 to BG001 with 50 dealt, and the
        // tracker rows link receipt 1 to 1001 and receipt 2 to 1002.
        loadData("""
            {"store": {
              "cas_recbill": [{"id": 1, "billno": "SK001", "billstatus": "E"}, {"id": 2, "billno": "SK002", "billstatus": "E"}],
              "cas_recbill_change": [
                {"id": 1001, "billno": "BG001", "billstatus": "A", "sourcebillid": 1, "sourcebilltype": "cas_recbill", "bbillstatus": "D"},
                {"id": 1002, "billno": "BG002", "billstatus": "B", "sourcebillid": 2, "sourcebilltype": "cas_recbill", "bbillstatus": "D"}],
              "cdm_draftbillf7": [{"id": 70, "availableamount": 0.00}],
              "cdm_draftbill_log": [{"id": 71, "draftid": 70, "sourcebilltype": "cas_recbill_change", "sourcebillid": 1001,
                 "dealamount": 50.00, "deleteflag": "0"}]},
             "sql": ["insert into T_BOTP_BillTracker (FID, FSTableId, FSBillId, FTTableId, FTBillId) values (1, 1, 1, 2, 1001)",
                     "insert into T_BOTP_BillTracker (FID, FSTableId, FSBillId, FTTableId, FTBillId) values (2, 1, 2, 2, 1002)"]}""");
        // Only the draft is deleted; the submitted bill is refused under its own id.
        OperationResult result = run("delete", "cas_recbill_change", null, 1001L, 1002L);
        assertEquals(Collections.singletonList(1001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("1002:收款变更单BG002不是暂存状态，不能删除。"),
                pkMessages(result));
        assertNull(stored("cas_recbill_change", 1001));
        // Receipt 1 goes back from E to the D kept in bbillstatus. Receipt 2 stays E because its
        // change bill remains.
        assertEquals("D", stored("cas_recbill", 1).getString("billstatus"));
        assertEquals("E", stored("cas_recbill", 2).getString("billstatus"));
        assertEquals("1", stored("cdm_draftbill_log", 71).getString("deleteflag"));
        // The 50 dealt is returned to the draft's available amount: 0 + 50 = 50.
        assertAmount(50, stored("cdm_draftbillf7", 70).getBigDecimal("availableamount"));
        // one(...) returns the single value of an SQL query as text. The link to 1001 is gone,
        // while the link to 1002 remains.
        assertEquals("0", one("select count(*) from T_BOTP_BillTracker where FTBillId = 1001"));
        assertEquals("1", one("select count(*) from T_BOTP_BillTracker where FTBillId = 1002"));
    }

    @Test
    public void saveLocksSourceReceiptOnce() {
        // BG005 is already submitted against source 3, so a new change of receipt 3 has to wait
        // for it.
        loadData("""
            {"store": {"cas_recbill_change": [
              {"id": 1005, "billno": "BG005", "billstatus": "B", "sourcebillid": 3},
              {"id": 1001, "billno": "BG001", "billstatus": "A", "sourcebillid": 1, "sourcebillnumber": "SK001"},
              {"id": 1002, "billno": "BG002", "billstatus": "A", "sourcebillid": 2, "sourcebillnumber": "SK002"},
              {"id": 1003, "billno": "BG003", "billstatus": "A", "sourcebillid": 3, "sourcebillnumber": "SK003"}]}}""");
        // Locks receipt 2 under the same entity and operation keys that the save uses, so the save
        // finds it taken.
        MutexServiceHelper.batchRequest(Collections.singletonList("2"), "cas_recbill", "chgSaveOrSubmit");
        // The option is kept in a variable so its operation variables can be read after the run.
        OperateOption option = OperateOption.create();
        OperationResult result = run("save", "cas_recbill_change", option, 1001L, 1002L, 1003L);
        assertEquals(Collections.singletonList(1001L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("1002:单据 SK002 已被锁定，请稍后再试。",
                "1003:收款业务变更单已存在，请等待单据（编号BG005）完成变更后再次发起变更。"), pkMessages(result));
        // Receipt 3 is listed as locked even though 1003 then fails on the BG005 check. Receipt 2
        // is absent because it was already held.
        assertEquals("[\"1\",\"3\"]", option.getVariableValue("lockSourceSuccessKeys"));
        // Releases all three keys, including the one taken above, so no lock carries into other
        // tests.
        MutexServiceHelper.batchRelease(Arrays.asList("1", "2", "3"), "cas_recbill", "chgSaveOrSubmit");
    }

    @Test
    public void changeVoucherReversesAndRebuilds() {
        // 3001 points at SK001, whose voucher 600 is neither a reversal nor reversed. 3002 already
        // has ischgvoucher set, SK002 has no voucher, and SK003's voucher 601 is already reversed.
        // The daptracker row links voucher 600 to template 77.
        loadData("""
            {"store": {
              "cas_recbill": [{"id": 1, "billno": "SK001"}, {"id": 2, "billno": "SK002"}, {"id": 3, "billno": "SK003"}],
              "cas_recchgbill": [
                {"id": 3001, "sourcebilltype": "cas_recbill", "sourcebillnumber": "SK001"},
                {"id": 3002, "sourcebilltype": "cas_recbill", "sourcebillnumber": "SK001", "ischgvoucher": true},
                {"id": 3003, "sourcebilltype": "cas_recbill", "sourcebillnumber": "SK002"},
                {"id": 3004, "sourcebilltype": "cas_recbill", "sourcebillnumber": "SK003"}],
              "gl_voucher": [{"id": 600, "sourcebilltype": "cas_recbill", "sourcebillid": 1, "isreverse": "0", "hasreverse": "0",
                  "createtime": "2024-03-01 10:00:00", "org": {"id": 100}, "booktype": {"id": 1}, "period": {"id": 2}},
                 {"id": 601, "sourcebilltype": "cas_recbill", "sourcebillid": 3, "isreverse": "0", "hasreverse": "1"}],
              "ai_daptracker": [{"id": 650, "billtype": {"id": 9002}, "sourcebillid": 1, "voucherid": 600, "vchtemplateid": 77}]}}""");
        // Each of the four bills meets a different case, and only 3001 passes.
        OperationResult result = run("chgvoucher", "cas_recchgbill", null, 3001L, 3002L, 3003L, 3004L);
        assertEquals(Collections.singletonList(3001L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("3002:凭证已变更，请勿重复执行。", "3003:原收款单没有生成凭证，无需变更凭证。",
                "3004:当前校验到变更前收款单凭证已经被冲销，无需再次冲销，如需继续生成凭证，请通过收款单生成凭证功能实现。"), pkMessages(result));
        assertTrue(stored("cas_recchgbill", 3001).getBoolean("ischgvoucher"));
        // A refused bill keeps ischgvoucher false.
        assertFalse(stored("cas_recchgbill", 3003).getBoolean("ischgvoucher"));
        // The original voucher is now marked as reversed.
        assertEquals("1", stored("gl_voucher", 600).getString("hasreverse"));
        // The reversal names 600 as its sourcebill, and its tracker row carries template 77 over
        // from the original.
        Object reversal = find("gl_voucher", "sourcebill", 600L).get(0).getPkValue();
        assertEquals(1, Store.find("ai_daptracker", new QFilter("voucherid", "=", reversal), new QFilter("vchtemplateid", "=", 77L)).size());
        // a new voucher of the receipt
        assertEquals(1, Store.find("gl_voucher", new QFilter("sourcebillid", "=", 1L), new QFilter("isreverse", "=", "0"),
                new QFilter("hasreverse", "=", "0")).size());
    }
}
