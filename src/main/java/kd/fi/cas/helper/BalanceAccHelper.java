/*
 * Reads an org's reconciliation enable record (cas_rec_edc): the period from which its bank
 * statements and bank journals take part in reconciliation.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceAccHelper {

    /**
     * The org's cas_rec_edc record with its enable period (recperiod) and current period, or null
     * when the org has not enabled reconciliation.
     */
    public static DynamicObject balanceAcc(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id,org,recperiod,currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
