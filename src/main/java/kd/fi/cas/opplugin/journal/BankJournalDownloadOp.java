/*
 * Operation plugin that downloads bank transaction lines into the bank journal for the orgs,
 * accounts and date range on one request entity. It calls the download service when the
 * transaction begins, and a failing call is logged and reported. When nothing comes back, it reports orgs
 * whose period is closed for the begin date. Otherwise it reports a single returned error object,
 * or the ids as successes, through operationResult.
 */
package kd.fi.cas.opplugin.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.journal.BankJournalDownloadService;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.util.DateUtils;

/**
 * 银行日记账下载操作插件
 */
public class BankJournalDownloadOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(BankJournalDownloadOp.class);
    private final static Integer GET_ARRAY_INDEX = 2;
    private final static Integer INITIAL_CAPACITY = 10;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity is read; any further entities in the batch are ignored.
        DynamicObject data = e.getDataEntities()[0];
        //组织
        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        //系统管理参数
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds));
        //账号
        DynamicObjectCollection accounts = data.getDynamicObjectCollection("accountbank");
        // The account id is read by column position 2 of each accountbank row, not by name, so it
        // depends on that row's property order.
        List<Long> accountIds = accounts.stream().map(account -> account.getLong(GET_ARRAY_INDEX)).collect(Collectors.toList());
        //日期范围
        Date beginDate = data.getDate("begindate");
        Date endDate = DateUtils.getDataFormat(data.getDate("enddate"), false);
        List<Object> ids = new ArrayList<>(INITIAL_CAPACITY);
        BankJournalDownload bjd = new BankJournalDownload().setOrgIds(orgIds)
                .setAcctIds(accountIds).setBeginDate(beginDate).setEndDate(endDate);
        //下载
        try {
            // On an exception the failure is reported and the operation stops here.
            ids.addAll(BankJournalDownloadService.getInstance().download(bjd));
        } catch (Exception exception) {
            logger.error(exception);
            operationResult.setMessage(exception.getMessage());
            operationResult.setSuccess(false);
            return;
        }
        //期间校验
        if (checkPeriod(data, ids, beginDate, systemParamsMap)) return;

        if (ids.isEmpty()) {
            operationResult.setMessage(ResManager.loadKDString("日期范围内没有交易明细可下载为对银行日记账。", "BankJournalDownloadOp_0", "fi-cas-opplugin", new Object[0]));
            operationResult.setSuccess(false);
            return;
        }
        //当下载的银行流水只有一条并且是异常类型的时候，直接返回异常信息
        if(ids.size() == 1){
            Object object = ids.get(0);
            if(object instanceof BankJournalDownIException){
                BankJournalDownIException bankJournalDownIException = (BankJournalDownIException)object;
                operationResult.setMessage(bankJournalDownIException.getDescription());
                operationResult.setSuccess(false);
                return;
            }
        }
        operationResult.setSuccess(true);
        operationResult.setSuccessPkIds(ids);
    }

    /**
     * Returns true only when ids is empty and at least one org's current period began after
     * beginDate while its cs1044 parameter is false; it has then already set the failure message.
     */
    private Boolean checkPeriod(DynamicObject data, List<Object> ids, Date beginDate, Map<String, Map<String, Object>> systemParamsMap) {
        //已下载到数据时不进行期间校验
        if(!ids.isEmpty()){
            return false;
        }
        //组织
        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("org", "in", orgIds);
        //期间校验
        List<String> endPeriodOrg = new ArrayList<>(orgIds.size());
        // Orgs without a cas_cashmgtinit row, or with no current period begin date, are skipped
        // and never block the download.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashmgtinit",
                "currentperiod.begindate,org.id,org.name", new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Date currentPeriodBegin = row.getDate("currentperiod.begindate");
                if (currentPeriodBegin == null) {
                    continue;
                }
                String orgId = row.getString("org.id");
                // systemParamsMap is keyed by the org id as a string and must hold a Boolean
                // cs1044 for every org returned here, or the lookup or unboxing throws.
                boolean isAllowChgDate = (boolean) systemParamsMap.get(orgId).get("cs1044");
                // A begin date one day before the period start with cs1044 false adds the org; a
                // begin date on or after the start passes.
                if (beginDate.compareTo(currentPeriodBegin) < 0 && !isAllowChgDate) {
                    String orgName  = row.getString("org.name");
                    endPeriodOrg.add(orgName);
                }
            }
        }
        if (endPeriodOrg.size() > 0) {
            // The org name list fills the %1$s slot in its List.toString form, e.g. [A, B].
            String error = String.format(ResManager.loadKDString("%1$s期间已结账。", "BankJournalDownloadOp_1", "fi-cas-opplugin", new Object[0]), endPeriodOrg);
            operationResult.setMessage(error);
            operationResult.setSuccess(false);
            return true;
        }
        return false;
    }
}
