/*
 * Guards the bit-back operation on agent pay bills, which is accepted only when the caller sets
 * the isbitback option to "1". Every bill must be in the BEING status; status failures are
 * reported per bill and stop further checks. Then the entry ids in the bitbackentryids option
 * decide which partly bit-back bills are rejected: those matched by head, or those with an already
 * matched bit-back entry.
 */
package kd.fi.cas.validator.agent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;

public class AgentPayBillBitBackValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A missing option reads as an empty string, so anything but exactly "1" throws and aborts
        // the operation for all bills instead of adding per-bill errors.
        String isbitback = getOption().getVariableValue("isbitback", "");
        if (!"1".equals(isbitback)) {
            throw new KDBizException(
                    ResManager.loadKDString("打回操作仅允许银行单据后台调用。", "CAS-P-244608", "fi-cas-opplugin"));
        }
        ExtendedDataEntity[] entities = getDataEntities();
        boolean hasStatusError = false;
        for (ExtendedDataEntity entity : entities) {
            String billStatus = entity.getDataEntity().getString("billstatus");
            if (!BillStatusEnum.BEING.getValue().equals(billStatus)) {
                this.addErrorMessage(entity, ResManager
                        .loadKDString("只能对付款处理中状态的代发处理单操作打回。", "CAS-P-828874", "fi-cas-opplugin"));
                hasStatusError = true;
            }
        }
        // Match checks run only when every bill passed the status check, so status errors never
        // appear together with match errors.
        if (hasStatusError) {
            return;
        }
        ExtendedDataEntity[] allEntities = this.getDataEntities();
        String bitbackEntryIdStr = this.getOption().getVariableValue("bitbackentryids", "[]");
        // The option holds a JSON array of entry ids and defaults to "[]", so an absent option
        // gives an empty set and no bill with entries counts as fully bit back.
        List<Long> bitbackEntryIds = JSON.parseArray(bitbackEntryIdStr, Long.class);
        Set<Long> bitbackEntryIdSet = new HashSet<>(bitbackEntryIds);
        List<String> headErrorBillnoList = this.getHeadMatchBillNos(allEntities, bitbackEntryIdSet);
        // The head check throws first, so when both problems exist only head-matched bill numbers
        // are reported, joined with a full-width comma.
        if (!headErrorBillnoList.isEmpty()) {
            String errorBillNos = String.join("，", headErrorBillnoList);
            String msg = ResManager.loadKDString("代发处理%s已按单头匹配，请先取消匹配后再“打回”。", "CAS-E-012872",
                    "fi-cas-opplugin");
            throw new KDBizException(String.format(msg, errorBillNos));
        }
        List<String> entryErrorBillnoList = this.getEntryMatchBillNos(allEntities, bitbackEntryIdSet);
        if (!entryErrorBillnoList.isEmpty()) {
            String errorBillNos = String.join("，", entryErrorBillnoList);
            String msg = ResManager.loadKDString("代发处理%s存在已匹配的分录，请先取消匹配后再“打回”。", "BEI-E-532057",
                    "fi-cas-opplugin");
            throw new KDBizException(String.format(msg, errorBillNos));
        }
    }

    private List<String> getEntryMatchBillNos(ExtendedDataEntity[] entities, Set<Long> bitbackEntryIds) {
        List<String> entryErrorBillnoList = new ArrayList<>(10);
        entityLoop:
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entry");
            Set<Long> entryIds = entryList.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
            // A bill whose every entry is being bit back is skipped, and so is one with no
            // entries, since any set contains the empty set. Example: entries {1,2,3} with ids
            // {1,2,3} are skipped, with {1,2} they are scanned.
            if (bitbackEntryIds.containsAll(entryIds)) {
                continue;
            }
            // the bill is reported only if one of its bitback entries is already matched
            Iterator iterator = entryList.iterator();
            DynamicObject entry;
            String entrymatchflag;
            // Loops until an entry is both in the bit-back set and flagged ALL or SOME; running
            // out of entries moves to the next bill without reporting it.
            do {
                if (!iterator.hasNext()) {
                    continue entityLoop;
                }
                entry = (DynamicObject)iterator.next();
                entrymatchflag = entry.getString("entrymatchflag");
            } while (!bitbackEntryIds.contains(entry.getLong("id")) ||
                    !AutoMatchFlagEnum.ALL.getValue().equals(entrymatchflag)
                    && !AutoMatchFlagEnum.SOME.getValue().equals(entrymatchflag));
            entryErrorBillnoList.add(dataEntity.getString("billno"));
        }
        return entryErrorBillnoList;
    }

    /**
     * Reports bills with ismatchbyhead true and header matchflag ALL or SOME, unless every entry
     * is in the bit-back set.
     */
    private List<String> getHeadMatchBillNos(ExtendedDataEntity[] entities, Set<Long> bitbackEntryIdSet) {
        List<String> headErrorBillnoList = new ArrayList<>(10);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entry");
            Set<Long> entryIds = entryList.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
            String matchflag = dataEntity.getString("matchflag");
            if (!bitbackEntryIdSet.containsAll(entryIds) && dataEntity.getBoolean("ismatchbyhead") &&
                    (AutoMatchFlagEnum.ALL.getValue().equals(matchflag)
                    || AutoMatchFlagEnum.SOME.getValue().equals(matchflag))) {
                headErrorBillnoList.add(dataEntity.getString("billno"));
            }
        }
        return headErrorBillnoList;
    }
}
