/*
 * Exercises five unrelated cash-management operations, each in the same way: the test seeds the
 * store from JSON with loadStore, runs one operation through run, then checks the OperationResult
 * messages, the success ids and the stored rows. No state carries over between tests, since each
 * test reloads the store first. The write-back test also reads a named sessionless cache from
 * FiCacheHelper, and checks that saving a config clears the entry that matches the config's source
 * and target entities.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.util.FiCacheHelper;

public class SmallOpsTest extends JobTestSupport {

    @Test
    public void exchangeBillDeleteRemovesOnlySavedBills() {
        loadStore("""
            {"cas_exchangebill": [{"id": 1, "billno": "EX-1", "billstatus": "A"}, {"id": 2, "billno": "EX-2", "billstatus": "B"}]}""");
        // The batch mixes a status-A bill with a status-B bill. Only bill 1 is deleted. Bill 2
        // stays and produces one message prefixed with its bill number, so each bill is judged on
        // its own and one failure does not block the rest.
        OperationResult result = run("delete", "cas_exchangebill", null, 1L, 2L);
        assertEquals(Collections.singletonList("EX-2：只有暂存状态的外币兑换单才能删除。"), messages(result));
        assertNull(Store.get("cas_exchangebill", 1L));
        assertNotNull(Store.get("cas_exchangebill", 2L));
    }

    @Test
    public void fundFlowItemImportBindsTheParentAndAuditsEachItem() {
        loadStore("""
            {"bos_org": [{"id": 100, "number": "O1"}],
             "cas_fundflowitem": [{"id": 10, "number": "P1", "direction": "1", "level": 1, "longnumber": "P1", "enable": "1"}]}""");
        // Five items are imported and only the first and last succeed. The second names a creation
        // org missing from bos_org. The third has no createorg. The fourth reuses number P1, which
        // belongs to an enabled stored item. The three refusal messages come back in input order.
        OperationResult result = run("importdata", "cas_fundflowitem", null,
                bill("cas_fundflowitem", """
                    {"number": "P1.01", "createorg": {"number": "O1"},
                     "parent": {"number": "P1", "direction": "1", "level": 1, "longnumber": "P1"}}"""),
                bill("cas_fundflowitem", "{'number': 'X1', 'createorg': {'number': 'NONE'}}"),
                bill("cas_fundflowitem", "{'number': 'X2'}"),
                bill("cas_fundflowitem", "{'number': 'P1', 'createorg': {'number': 'O1'}}"),
                bill("cas_fundflowitem", "{'number': 'P1.02', 'createorg': {'number': 'O1'}, 'parent': {'number': 'P1'}}"));
        assertEquals(Arrays.asList("该“创建组织”不存在。", "请填写“创建组织”。", "已启用状态数据不允许覆盖。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        // Each imported item becomes status C and takes direction 1 from parent 10. Its level is
        // the parent's level plus one, giving 2. Its longnumber is the parent's P1 joined by a dot
        // to its own number, so i=0 gives P1.P1.01. This also shows that success ids follow input
        // order.
        for (int i = 0; i < 2; i++) {
            DynamicObject item = Store.get("cas_fundflowitem", result.getSuccessPkIds().get(i));
            assertEquals(Arrays.asList("C", "1", "2", "P1.P1.0" + (i + 1), "10"), Arrays.asList(item.getString("status"),
                    item.getString("direction"), item.getString("level"), item.getString("longnumber"), item.getString("parent.id")));
        }
        // The count of 3 is the stored parent plus the two new items, which shows that the refused
        // fourth row did not overwrite P1.
        assertEquals(3, Store.find("cas_fundflowitem").size());
    }

    @Test
    public void initSyncCheckFlagTakesFlagsFromTheVouchersSourceBills() {
        loadStore("""
            {"cas_bankjournal": [{"id": 1, "source": "4", "sourcebillid": "700", "sourcebilltype": "cas_paybill_cash", "synccheck": "0"},
                                 {"id": 2, "source": "4", "sourcebillid": "701", "sourcebilltype": "cas_recbill"},
                                 {"id": 3, "source": "1", "sourcebillid": "700", "sourcebilltype": "cas_paybill"}],
             "ai_daptracker": [{"id": 1, "voucherid": 700, "sourcebillid": 800, "billtype": "cas_paybill"},
                               {"id": 2, "voucherid": 701, "sourcebillid": 801, "billtype": "cas_recbill"}],
             "cas_paybill": [{"id": 800, "bankcheckflag_tag": "F-800", "iscommitbe": true, "payeename": "Payee Co"}],
             "cas_recbill": [{"id": 801, "bankcheckentity": [{"ebankcheckflag": "R-1"}]}]}""");
        // Journals 1 and 2 have source 4, and their source bills are reached through
        // ai_daptracker, whose voucherid matches the journal's sourcebillid. Journal 3 has source
        // 1 and ends with an empty tag, even though its sourcebillid is also 700.
        assertTrue(run("initsynccheckflag", "cas_bankjournal", null, 1L, 2L, 3L).isSuccess());
        DynamicObject pay = Store.get("cas_bankjournal", 1L);
        // From pay bill 800, the tag is written to both flag fields, synccheck goes from 0 to 1,
        // oppunit takes the payee name, and a batch number is filled in.
        assertEquals(Arrays.asList("F-800", "F-800", "1", "Payee Co"), Arrays.asList(pay.getString("bankcheckflag"),
                pay.getString("bankcheckflag_tag"), pay.getString("synccheck"), pay.getString("oppunit")));
        assertFalse(pay.getString("batchNo").isEmpty());
        // The receipt bill has no header tag, so the flag comes from its bankcheckentity row.
        assertEquals("R-1", Store.get("cas_bankjournal", 2L).getString("bankcheckflag_tag"));
        assertEquals("", Store.get("cas_bankjournal", 3L).getString("bankcheckflag_tag"));
    }

    @Test
    public void writeBackConfigSaveClearsTheCachedConfig() {
        loadStore("{}");
        DistributeSessionlessCache cache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
        // The key has the form write_back_cache:<source entity>:<target entity>, which is the pair
        // the config below names.
        cache.put("write_back_cache:cas_payapply:cas_paybill", "{}", 600);
        DynamicObject config = bill("cas_writebackconfig", "{'sourceentity': {'number': 'cas_payapply'}, 'targetentity': {'number': 'cas_paybill'}}");
        assertTrue(run("save", "cas_writebackconfig", null, config).isSuccess());
        assertNull(cache.get("write_back_cache:cas_payapply:cas_paybill"));
        assertEquals(1, Store.find("cas_writebackconfig").size());
    }

    @Test
    public void billTransSettingsAreNotCheckedOrRegisteredWithoutLicence() {
        loadStore("""
            {"cas_billtransset": [{"id": 1, "transferbilltype": {"number": "cas_paybill"}, "isgroup": false}]}""");
        DynamicObject setting = bill("cas_billtransset", """
            {"transferbilltype": {"number": "cas_paybill"}, "isgroup": false, "transsetentry": [{"setkey": "save"}]}""");
        // A stored setting already uses the same bill type and isgroup value, and the save still
        // succeeds. Without a licence, no bos_opbizruleset rule is registered for the entry's
        // setkey.
        OperationResult result = run("save", "cas_billtransset", null, setting);
        assertTrue(result.isSuccess());
        assertEquals(2, Store.find("cas_billtransset").size());
        assertTrue(Store.find("bos_opbizruleset").isEmpty());
    }
}
