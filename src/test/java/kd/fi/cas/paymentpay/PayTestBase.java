package kd.fi.cas.paymentpay;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Loads paymentpay/base.json as the runner does, adds a test's own data and runs operations. */
abstract class PayTestBase extends JobTestSupport {

    static void load(String storeJson, String... sql) {
        loadResource("/paymentpay/base.json");
        Store.load(JSON.parseObject(storeJson));
        sql(sql);
    }

    /** A payment bill of org 100 paying 800 CNY from account 21; extra properties override. */
    static String bill(long id, String status, String extra) {
        return "{'id':" + id + ",'billno':'FK-" + id + "','billstatus':'" + status + "','org':{'id':100},'currency':{'id':1},"
                + "'basecurrency':{'id':1},'settletype':{'id':11,'settlementtype':'4'},'payeracctbank':{'id':21},"
                + "'paymentchannel':'counter','payeename':'Supplier','actpayamt':800,'localamt':800,'dpamt':800,'exchangerate':1,"
                + "'bizdate':'2026-12-10','paymenttype':{'id':51,'biztype':'201'},'entry':[{'e_actamt':800,'e_localamt':800}]"
                + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    /** SQL linking a payment bill to a journal of cas_bankjournal (BOTP). */
    static String[] linkSql(long... billAndJournalIds) {
        String[] sql = new String[2 + billAndJournalIds.length / 2];
        sql[0] = "insert into T_BOTP_TableDefine (FTableId, FEntityNumber) values (1, 'cas_paybill')";
        sql[1] = "insert into T_BOTP_TableDefine (FTableId, FEntityNumber) values (2, 'cas_bankjournal')";
        for (int i = 0; i < billAndJournalIds.length; i += 2) {
            sql[2 + i / 2] = "insert into T_BOTP_BillTracker (FID, FSTableId, FSBillId, FTTableId, FTBillId) values ("
                    + (i + 1) + ", 1, " + billAndJournalIds[i] + ", 2, " + billAndJournalIds[i + 1] + ")";
        }
        return sql;
    }
}
