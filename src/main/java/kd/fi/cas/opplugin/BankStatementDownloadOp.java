/*
 * Downloads bank transaction details for the selected organizations, bank accounts and date range,
 * then reports which records were stored and how many failed. The validator and the download
 * service both receive the same errorMsgAndOrgIdsMap, so messages either one records, each tied to
 * a set of org IDs, are still available when the download returns nothing. The validator runs
 * before the transaction. beginOperationTransaction then reads the first data entity, calls the
 * service, and sets either a combined failure message or success with primary keys and a
 * failCount. getCasInitTips builds a tip naming the orgs whose cash initialization is not
 * complete.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BankStatementDownloadService;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.bankstatement.BankStatementDownloadValidator;

//根据组织和日期区间下载交易明细
public class BankStatementDownloadOp extends AbstractOperationServicePlugIn {

    /**
     * Shared by reference with the validator and the service. Each key is used as a String.format
     * pattern that receives the joined org names, and each value holds the org IDs it applies to.
     * Because this is a HashMap, the order of messages in the final text is not fixed.
     */
    private final Map<String, Set<Long>> errorMsgAndOrgIdsMap = new HashMap<>(10);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new BankStatementDownloadValidator(errorMsgAndOrgIdsMap));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is read, so the orgs, accounts and dates all come from that
        // one record.
        DynamicObject data = e.getDataEntities()[0];
        List<Long> orgIDs = new ArrayList<Long>();
        DynamicObjectCollection orgCol = data.getDynamicObjectCollection("org");
        for (DynamicObject org : orgCol) {
            // Each row of the multi-select org collection carries the selected org's ID in
            // fbasedataid_id.
            orgIDs.add(org.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection accts = data.getDynamicObjectCollection("accountbank");
        List<Long> acctIDs = new ArrayList<>(accts.size());
        for (int i = 0; i < accts.size(); i++) {
            // Reads the account ID by property position (index 2), not by name, so the row's
            // property order decides which value is taken.
            acctIDs.add((accts.get(i)).getLong(2));
        }
        Date beginDate = data.getDate("begindate");
        Date endDate = data.getDate("enddate");
        // Only the end date goes through DateUtils.getDataFormat (flag false); the begin date is
        // passed unchanged.
        endDate = DateUtils.getDataFormat(endDate, false);

        List<Object> ids = new ArrayList<Object>(10);
        //更新本地交易明细表
        BankStatementDownloadService service = new BankStatementDownloadService(this.errorMsgAndOrgIdsMap);
        // The service returns the IDs of the stored records; while working it also fills
        // errorMsgAndOrgIdsMap and counts the transaction details it saw.
        ids.addAll(service.download(orgIDs, acctIDs, beginDate, endDate));
        // An empty result means nothing was stored, so the failure text is built from whatever
        // reasons were recorded in the shared map.
        if(ids.isEmpty()){
            String errorMsg = getErrorMsg(orgCol);
            operationResult.setMessage(errorMsg);
            operationResult.setSuccess(false);
        }else {
            // failCount is the number of details seen minus the number stored. For example, 12
            // details and 9 IDs give the string "3".
            operationResult.getCustomData().put("failCount",
                    String.valueOf(service.getTransDetailCount() - ids.size()));
            operationResult.setSuccess(true);
            operationResult.setSuccessPkIds(ids);
        }
    }

    /**
     * When reasons were recorded, each message pattern is filled with the names of the orgs it
     * lists; the names are joined with a full-width comma, deduplicated, and kept in selection
     * order, and the messages are joined with CRLF. When no reason was recorded, one generic
     * message names every selected org.
     */
    private String getErrorMsg(DynamicObjectCollection orgCol) {
        String errorMsg;
        if (!errorMsgAndOrgIdsMap.isEmpty()) {
            List<String> msgList = new ArrayList<>(errorMsgAndOrgIdsMap.size());
            for(Map.Entry<String, Set<Long>> errMsgAndOrgIds : errorMsgAndOrgIdsMap.entrySet()) {
                String errMsg = errMsgAndOrgIds.getKey();
                Set<Long> orgIds = errMsgAndOrgIds.getValue();
                // Org IDs in the map that are not among the selected orgs are dropped; if none
                // match, the placeholder receives an empty string.
                Set<String> orgNames = orgCol.stream().filter(o -> orgIds.contains(o.getLong("fbasedataid_id")))
                        .map(o -> o.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                String msg = String.format(errMsg, String.join("，", orgNames));
                msgList.add(msg);
            }
            errorMsg = String.join("\r\n",msgList);
        } else {
            String msg = ResManager.loadKDString("下载失败，所选组织%1$s日期范围内没有可下载为对账单的交易明细。", "CAS-E-027802",
                    "fi-cas-opplugin", new Object[0]);
            Set<String> orgNames = orgCol.stream().map(o -> o.getDynamicObject("fbasedataid").getString("name"))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            errorMsg = String.format(msg, String.join("，", orgNames));
        }
        return errorMsg;
    }

    /**
     * Returns an empty string when every org is initialized, or when the status lookup returns
     * nothing at all.
     */
    private String getCasInitTips(List<Long> orgIDs) {
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(orgIDs));
        Set<Long> noCasInit = new HashSet<>();
        String noCasInitTips = "";
        if (EmptyUtil.isNoEmpty(casInitMap)) {
            for (long item : orgIDs) {
                DynamicObject casInit = casInitMap.get(String.valueOf(item));
                // An org counts as not initialized if it has no status record, no start period, or
                // isfinishinit is false.
                if (EmptyUtil.isEmpty(casInit) || EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod")) || !casInit.getBoolean("isfinishinit")) {
                    noCasInit.add(item);
                }
            }

            if (EmptyUtil.isNoEmpty(noCasInit)) {
                QFilter qFilter = new QFilter("id", "in", noCasInit);
                DynamicObjectCollection bosOrgs = QueryServiceHelper.query("bos_org", "name, number", qFilter.toArray());
                StringBuilder sb = new StringBuilder();
                if (EmptyUtil.isNoEmpty(bosOrgs)) {
                    for (DynamicObject item : bosOrgs) {
                        sb.append(item.getString("name"));
                        sb.append(",");
                    }
                }
                // The builder stays empty if the bos_org query finds none of the IDs, and then no
                // tip is produced.
                if (sb.length() > 0) {
                    String temp = ResManager.loadKDString("请先完成组织 %s 的出纳初始化再下载银行对账单。", "BankStatementDownloadOp_1",
                            "fi-cas-opplugin", new Object[0]);
                    // Strips the trailing separator, so "A,B," becomes "A,B".
                    noCasInitTips = String.format(temp, sb.substring(0, sb.length() - 1));
                }
            }
        }
        return noCasInitTips;
    }

}
