/*
 * Repairs the row links of a bill pushed from its source bill's header: the entry rows of such a
 * bill lack the source row they came from. The source entry ids are given comma-separated, one per
 * row in order; a single id serves every row.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.util.EmptyUtil;

public class BotpFixLinkHelper {

    /**
     * Fills, on each row of the entry that has none, the source entry id (rowSrcEntryKey) and the
     * source bill id (e_sourcebillid), when the bill names a source type (srcBillTypeKey) and a
     * source bill. Ids that are not numbers are left out.
     */
    public void fixRowLink(DynamicObject bill, String entryKey, String srcBillTypeKey, String srcBillId,
                           String srcEntry, String rowSrcEntryKey) {
        if (EmptyUtil.isEmpty(bill.getString(srcBillTypeKey)) || EmptyUtil.isEmpty(srcBillId)
                || EmptyUtil.isEmpty(srcEntry)) {
            return;
        }
        String[] srcEntryIds = srcEntry.split(",");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String srcEntryId = (srcEntryIds.length == 1 ? srcEntryIds[0] : i < srcEntryIds.length ? srcEntryIds[i] : "").trim();
            if (row.getLong(rowSrcEntryKey) == 0L && srcEntryId.matches("\\d+")) {
                row.set(rowSrcEntryKey, Long.valueOf(srcEntryId));
            }
            if (row.getLong("e_sourcebillid") == 0L && srcBillId.trim().matches("\\d+")) {
                row.set("e_sourcebillid", Long.valueOf(srcBillId.trim()));
            }
        }
    }
}
