/*
 * Before saving, sets each bank journal row's isvalid flag from the balance data of the org that
 * owns it. That org is the account's openorg from bd_accountbanks when one is found, otherwise the
 * row's own org. Open orgs come from one query for all accounts, and balance data is cached per
 * org, so each org is looked up once per batch.
 */
package kd.fi.cas.opplugin.journal;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 保存时更新启用状态
 */
public class BankJournalSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // A set, so the query asks for each account once even when many rows share it.
        Set<Long> acctIds = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject info : e.getDataEntities()) {
            Long accId = getDynamicObjPropId(info, "accountbank");
            acctIds.add(accId);
        }
        // k:id v:openorg
        Map<Long, Long> acctId_openOrgId = new HashMap<>(acctIds.size());
        if (acctIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", acctIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryAcctBank", "bd_accountbanks", "id,openorg",
                    new QFilter[]{qFilter}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    acctId_openOrgId.put(row.getLong("id"), row.getLong("openorg"));
                }
            }
        }

        Map<Long, DynamicObject> orgId_recEdc = new HashMap<>(16);
        for (DynamicObject info : e.getDataEntities()) {
            Long orgId = getDynamicObjPropId(info, "org");
            Long accId = getDynamicObjPropId(info, "accountbank");
            Date bizDate = info.getDate("bookdate");
            // 根据账号的开户组织 判断 是否期初
            if (accId != null) {
                Long openOrgId = acctId_openOrgId.get(accId);
                // When the account has no row in bd_accountbanks or its openorg is empty, the
                // row's own org stays in use.
                if (EmptyUtil.isNoEmpty(openOrgId)) {
                    orgId = openOrgId;
                }
            }
            DynamicObject balanceAcc = orgId_recEdc.get(orgId);
            // containsKey decides the caching, not the fetched value, so a null result from
            // balanceAcc is cached as well and not fetched again.
            if (!orgId_recEdc.containsKey(orgId)) {
                balanceAcc = BalanceAccHelper.balanceAcc(orgId);
                orgId_recEdc.put(orgId, balanceAcc);
            }
            info.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId, balanceAcc, bizDate));
        }
    }

    /**
     * Gives a reference property's id whether the property holds a loaded DynamicObject or a plain
     * value; in the second case the property is read directly with getLong.
     */
    private static Long getDynamicObjPropId(DynamicObject info, String propName) {
        Long propId;
        if (info.get(propName) != null && info.get(propName) instanceof DynamicObject) {
            DynamicObject acc = info.getDynamicObject(propName);
            propId = acc.getLong("id");
        } else {
            propId = info.getLong(propName);
        }
        return propId;
    }
}
