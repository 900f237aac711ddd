/*
 * Submit check of agent pay bills that pay again what failed before (isrepay): each entry row
 * names the original entry it pays again (e_originalagententryid); that entry must have failed at
 * the bank (paystatus TF, not e_issuccess), and no other live agent pay bill (neither void nor
 * charged back) may pay it again too. The original entries and the other re-paying bills are read
 * in one query each.
 */
package kd.fi.cas.validator.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Takes the batch's re-paying bills and collects every original entry id their rows name. Two
 * queries then cover all of them: one reads each original entry with its bill number, pay status
 * and success flag, and one reads the other live re-paying bills that name any of those entries.
 * Every row is checked in memory against both results, so the number of queries stays at two
 * however many rows there are. A row whose original is unknown gets only the not-found message;
 * any other row can get both the not-failed and the already-re-paid message.
 */
public class AgentRepayValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Bills without isrepay are left out here and get no check from this class.
        List<ExtendedDataEntity> repays = Arrays.stream(this.dataEntities).filter(d -> d.getDataEntity().getBoolean("isrepay"))
                .collect(Collectors.toList());
        // An id of 0 means the row names no original, so it is not queried; the set also merges
        // rows of different bills that name the same entry.
        Set<Long> originalIds = repays.stream().flatMap(d -> d.getDataEntity().getDynamicObjectCollection("entry").stream())
                .map(row -> row.getLong("e_originalagententryid")).filter(id -> id != 0L).collect(Collectors.toSet());
        // With no original id in any row, neither query runs and no row is checked.
        if (originalIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> originals = new HashMap<>();
        // The query gives one row per matching entry, so the map is keyed by entry id, the same
        // value the bill rows hold in e_originalagententryid.
        QueryServiceHelper.query("cas_agentpaybill", "id,billno,entry.id,entry.paystatus,entry.e_issuccess",
                new QFilter[]{new QFilter("entry.id", "in", originalIds)}).forEach(row -> originals.put(row.getLong("entry.id"), row));
        // Bills being validated can appear in this result themselves, which is why the match below
        // leaves out rows with the current bill's id.
        DynamicObjectCollection others = QueryServiceHelper.query("cas_agentpaybill", "id,billno,billstatus,entry.e_originalagententryid",
                new QFilter[]{new QFilter("isrepay", "=", true), new QFilter("entry.e_originalagententryid", "in", originalIds),
                        new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.DEAD.getValue(), BillStatusEnum.CHARGEBANK.getValue()))});
        for (ExtendedDataEntity dataEntity : repays) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (int i = 0; i < entry.size(); i++) {
                // Messages count rows from 1, so index 0 is reported as row 1.
                int rowNo = i + 1;
                long originalId = entry.get(i).getLong("e_originalagententryid");
                DynamicObject original = originals.get(originalId);
                // An id of 0 or one missing from the query result both mean there is no original
                // to check against.
                if (originalId == 0L || original == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：找不到重新代发的原代发分录。",
                            "AgentRepayValidator_0", "fi-cas-opplugin"), rowNo));
                    // The failure and duplicate checks need the original, so they are skipped for
                    // this row.
                    continue;
                }
                // Both conditions must show failure: paystatus TF with e_issuccess false passes;
                // paystatus TF with e_issuccess true, or any other status, is reported.
                if (original.getBoolean("entry.e_issuccess") || !BeBillStatusEnum.TF.getValue().equals(original.getString("entry.paystatus"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%1$s行：重新代发的单据%2$s的分录并未失败。",
                            "AgentRepayValidator_1", "fi-cas-opplugin"), rowNo, original.getString("billno")));
                }
                // Only the first other bill is named, so a row gets at most one such message even
                // when several bills re-pay the same entry.
                others.stream().filter(o -> o.getLong("entry.e_originalagententryid") == originalId && o.getLong("id") != info.getLong("id"))
                        .findFirst().ifPresent(o -> addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "分录第%1$s行：单据%2$s已重新代发该分录。", "AgentRepayValidator_2", "fi-cas-opplugin"),
                                rowNo, o.getString("billno"))));
            }
        }
    }
}
