/*
 * Finishes reconciliation initialisation for each selected record. Before the transaction, if a
 * cas_rec_edc row exists for the record's org and init period, the matching bank statement and
 * bank journal rows are marked valid. Inside the transaction, each bank entry becomes a type "3"
 * cas_journalbalance row for the init period. Bank accounts that pass the authority check also get
 * a cas_checkresult, which is then run through the "balance" operation. The isfinishinit flag is
 * written only after the transaction, so a failure in any earlier step leaves the record
 * unfinished.
 */
package kd.fi.cas.opplugin.recinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.helper.RecInitHepler;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recinit.RecInitFinishInitValidator;

/**
 * 完成初始化操作，校验初始化期初的进账明细的正确性
 */
public class RecInitFinishInitOp extends AbstractOperationServicePlugIn {

    /**
     * Every header, cash-entry and bank-entry key read by the later events is added here, so those
     * values are present on the data entities passed to them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String>fields = e.getFieldKeys();
        fields.add("isfinishinit");
        fields.add("initperiod");
        fields.add("creator");
        fields.add("createtime");
        fields.add("org");

        fields.add("cash_accountcash");
        fields.add("cash_currency");
        fields.add("cash_balance");
        fields.add("bank_accountbank");
        fields.add("bank_currency");
        fields.add("bank_statementbalance");
        fields.add("bank_statementdebit");
        fields.add("bank_statementcredit");
        fields.add("bank_journalbalance");
        fields.add("bank_journalbalanceadj");
        fields.add("bank_journalsumbalanceadj");
        fields.add("bank_statementbalanceadj");
        fields.add("bank_equal");
        fields.add("currentperiod");
    }

    /**
     * The validator is bound to cas_rec_init and is added before the base call, so its checks are
     * registered for this operation before any record is processed.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        RecInitFinishInitValidator v = new RecInitFinishInitValidator();
        v.setEntityKey("cas_rec_init");
        e.addValidator(v);
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // One existence query per record decides whether both the statement and the journal rows
        // are revalidated.
        for(DynamicObject recInit : dynamicObjects) {
            //若该组织在期初期间存在对账期初记录，则将期初期间的外部对账单和日记账数据置为有效
            DynamicObject initPeriod = (DynamicObject)recInit.get("initperiod");
            Object orgId = recInit.getDynamicObject("org").getPkValue();
            QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
            QFilter periodFilter = new QFilter("recperiod", QCP.equals, initPeriod.getPkValue());
            boolean exists = QueryServiceHelper.exists("cas_rec_edc", new QFilter[]{orgFilter,periodFilter});
            // When no cas_rec_edc row exists, nothing is revalidated, but the record still goes on
            // to the transaction step.
            if(exists){
                this.updateOutDatas(orgId, initPeriod.getPkValue(),"cas_bankstatement");
                this.updateOutDatas(orgId, initPeriod.getPkValue(),"cas_bankjournal");
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] recInits = e.getDataEntities();
        for (DynamicObject recInit : recInits) {
            // 重新加载数据
            RecInitHepler.reloadData(recInit);
            DynamicObject org = recInit.getDynamicObject("org");
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            // 日记账余额
            DynamicObjectCollection entryBankList = recInit.getDynamicObjectCollection("entrybank");
            List<DynamicObject> statementBalances = new ArrayList<>(entryBankList.size());
            // 核对结果
            List<DynamicObject> checkResults = new ArrayList<>(entryBankList.size());
            //是初始化期初，生成期初日记账余额数据
            for (DynamicObject entrybank : entryBankList) {
                QFilter orgQFilter = new QFilter("org", QCP.equals, org.getPkValue());
                QFilter periodQFilter = new QFilter("period", QCP.equals, initPeriod.getPkValue());
                QFilter typeQFilter = new QFilter("type", QCP.equals, "3");
                QFilter currencyQFilter = new QFilter("currency", QCP.equals, entrybank.getDynamicObject("bank_currency").getPkValue());
                QFilter bankQFilter = new QFilter("accountbank", QCP.equals, entrybank.getDynamicObject("bank_accountbank").getPkValue());
                DynamicObject existJournalBalance = BusinessDataServiceHelper.loadSingle("cas_journalbalance",
                        new QFilter[]{orgQFilter,periodQFilter,typeQFilter,currencyQFilter,bankQFilter});


                DynamicObject journalbalance =null;
                // The same setters run on a reused row and on a new row, so every value written
                // below replaces whatever the stored row held.
                if(EmptyUtil.isNoEmpty(existJournalBalance )){
                    journalbalance = existJournalBalance;
                }else{
                    journalbalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
                }

                DynamicObjectHelper.setValue(journalbalance, "type", "3");
                DynamicObjectHelper.setValue(journalbalance, "enable", 1);
                DynamicObjectHelper.setValue(journalbalance, "ctrlstrategy",5);
                DynamicObjectHelper.setValue(journalbalance, "creator", recInit.getDynamicObject("creator"));
                DynamicObjectHelper.setValue(journalbalance, "createtime", recInit.getDate("createtime"));
                DynamicObjectHelper.setValue(journalbalance, "org", recInit.getDynamicObject("org"));
                DynamicObjectHelper.setValue(journalbalance, "period", initPeriod);
                DynamicObjectHelper.setValue(journalbalance, "accountbank", entrybank.getDynamicObject("bank_accountbank"));
                DynamicObjectHelper.setValue(journalbalance, "currency", entrybank.getDynamicObject("bank_currency"));
                // 本月期初余额=对账期初余额，此处取的是录入的对账期初余额
                DynamicObjectHelper.setValue(journalbalance, "monthstart", entrybank.getBigDecimal("bank_statementbalance"));
                // Monthly debit and credit are fixed at zero, so the month balance stays equal to
                // the month start, which is the entered statement balance.
                DynamicObjectHelper.setValue(journalbalance, "monthdebit",new BigDecimal(0));
                DynamicObjectHelper.setValue(journalbalance, "monthcredit",new BigDecimal(0));
                // 本月期末余额=本月期初余额+本月借-本月贷
                DynamicObjectHelper.setValue(journalbalance, "monthbalance", entrybank.getBigDecimal("bank_statementbalance"));
                // 本年期初余额
                DynamicObjectHelper.setValue(journalbalance, "yearstart", entrybank.getBigDecimal("bank_statementbalance").subtract(entrybank.getBigDecimal("bank_statementdebit")).add(entrybank.getBigDecimal("bank_statementcredit")));
                DynamicObjectHelper.setValue(journalbalance, "yeardebit", entrybank.getBigDecimal("bank_statementdebit"));
                DynamicObjectHelper.setValue(journalbalance, "yearcredit", entrybank.getBigDecimal("bank_statementcredit"));
                // 将该账户的对账期初余额作为银行日记账余额表中该银行账户在该期间的"本年期末余额"
                DynamicObjectHelper.setValue(journalbalance, "yearbalance",  entrybank.getBigDecimal("bank_statementbalance") );
                DynamicObjectHelper.setValue(journalbalance, "openorg", entrybank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));
                // This is written as 0 on every run, including when a stored row is reused.
                DynamicObjectHelper.setValue(journalbalance, "isbalanced", 0);
                statementBalances.add(journalbalance);

                // Only accounts that AccountBankHelper.isAuthorityAccount accepts for this org get
                // a check result; the other accounts still receive a journal balance row.
                if (AccountBankHelper.isAuthorityAccount((DynamicObject)entrybank.get("bank_accountbank"), org)) {
                    // 核对结果
                    DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkresult");
                    checkResult.set("org", org);
                    checkResult.set("accountbank", entrybank.getDynamicObject("bank_accountbank"));
                    checkResult.set("currency", entrybank.getDynamicObject("bank_currency"));
                    // The end date is derived from the init period's begin date through
                    // DateUtils.getLastDay with argument 1, and the statement amount is the
                    // entered statement balance.
                    checkResult.set("enddate", DateUtils.getLastDay(initPeriod.getDate("begindate"), 1));
                    checkResult.set("stmtamt", entrybank.getBigDecimal("bank_statementbalance"));
                    checkResults.add(checkResult);
                }
            }
            // All journal balances for one record are saved in a single call, before that record's
            // check results are balanced.
            SaveServiceHelper.save(statementBalances.toArray(new DynamicObject[0]));
            // 对核对结果执行平衡操作
            OperateOption create = OperateOption.create();
            create.setVariableValue("billstatus", "C");
            create.setVariableValue("finishinit", "true"); // 标记为完成初始化调用
            OperationResult result = OperateServiceHelper.execOperateWithoutThrow("balance", "cas_checkresult", checkResults.toArray(new DynamicObject[0]), create);
            // execOperateWithoutThrow reports failure through its result instead of throwing, so
            // the message is thrown here as KDBizException to fail the whole operation inside the
            // transaction.
            if (!result.isSuccess()) {
                String failResultMsg = CasHelper.getFailResultMsg(result);
                throw new KDBizException(failResultMsg);
            }

        }
        // The records are saved once, only after every record's balances and check results have
        // succeeded.
        SaveServiceHelper.save(e.getDataEntities());

        // The same records are then written to the balance model log as an ADD.
        BalanceModelLogHelper.doBalanceModelLog(e.getDataEntities(), OperateType.ADD);//记录余额模型日志

    }

    /**
     * Loads only id and isvalid for rows of the given entity that match the org, have period 0 and
     * carry the init period as recinitperiod. Each of these rows is set valid, and nothing is
     * saved when no row matches.
     */
    private  void  updateOutDatas(Object orgId,Object initPeriodId,String outDataEntity){
        QFilter oFilter = new QFilter("org", QCP.equals, orgId);
        QFilter pFilter = new QFilter("period", QCP.equals, 0L);
        QFilter recperiodFilter = new QFilter("recinitperiod", QCP.equals,initPeriodId);
        DynamicObject[] outDatas = BusinessDataServiceHelper.load(outDataEntity,
                "id,isvalid", new QFilter[]{oFilter,pFilter,recperiodFilter});
        if (outDatas != null && outDatas.length > 0) {
            for (DynamicObject outData : outDatas) {
                outData.set("isvalid", "1");
            }
            SaveServiceHelper.save(outDatas);
        }

    }

    /**
     * This runs after the transaction, so the finish flag is set only when every earlier step
     * succeeded, and update then writes the flagged records.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for(DynamicObject recInit : e.getDataEntities()){
            DynamicObjectHelper.setValue(recInit, "isfinishinit", "1");
        }
        SaveServiceHelper.update(e.getDataEntities());
    }
}
