package kd.fi.cas.paymentpay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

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

/** Loads paymentpay/base.json as the runner does, adds a test's own data and runs operations. */
abstract class PayTestBase {

    static void load(String storeJson, String... sql) {
        try (InputStream in = PayTestBase.class.getResourceAsStream("/paymentpay/base.json")) {
            Database.reset();
            Runner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Store.load(JSON.parseObject(storeJson));
        for (String statement : sql) {
            DB.execute(DBRoute.of("cas"), statement);
        }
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

    static OperationResult run(String op, String entity, OperateOption option, Object... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, option == null ? OperateOption.create() : option);
    }

    static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    static DynamicObject stored(String entity, long id) {
        return Store.get(entity, id);
    }

    static List<DynamicObject> find(String entity, String prop, Object value) {
        return Store.find(entity, new QFilter(prop, "=", value));
    }

    static String messages(OperationResult result) {
        List<String> texts = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        return (result.getMessage() == null ? "" : result.getMessage()) + "|" + String.join("|", texts);
    }
}
