/*
 * Entrusted payments: a bill whose org entrusts another org (entrustorg) to pay makes an entrusted
 * bill at that org. The entrust business relation (cas_entrustrelation) holds one record per pair:
 * the entrusting bill (srcbillid, srcentity) and the entrusted bill (tarbillid, tarentity).
 */
package kd.fi.cas.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class EntrustHelper {

    public static final String RELATION_ENTITY = "cas_entrustrelation";

    /** Removes the entrust relations in which the bill of the entity takes part, on either side. */
    public static int delEntrustRelation(Long billId, String entity) {
        if (billId == null || billId == 0L) {
            return 0;
        }
        QFilter asTarget = new QFilter("tarbillid", "=", billId).and("tarentity", "=", entity);
        QFilter asSource = new QFilter("srcbillid", "=", billId).and("srcentity", "=", entity);
        return DeleteServiceHelper.delete(RELATION_ENTITY, new QFilter[]{asTarget.or(asSource)});
    }
}
