/*
 * Checks before a bank statement download that the selected organizations have finished cashier
 * initialization and have a current period. Only the first data entity is read; its org
 * multi-select gives the org ids whose initialization records are fetched. Failing org ids are
 * also gathered, per message text, into the map given to the constructor, so the caller learns
 * which organizations failed even when the download is allowed.
 */
package kd.fi.cas.validator.bankstatement;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.collections4.MapUtils;

public class BankStatementDownloadValidator extends AbstractValidator {


    /**
     * Owned by the caller and filled across calls; keyed by the localized message text, each value
     * keeps failing org ids in insertion order.
     */
    private final Map<String, Set<Long>> errorMsgAndOrgIdsMap;

    public BankStatementDownloadValidator(Map<String, Set<Long>> errorMsgAndOrgIdsMap) {
        this.errorMsgAndOrgIdsMap = errorMsgAndOrgIdsMap;
    }

    @Override
    public void validate() {
        ExtendedDataEntity exDataEntity = this.getDataEntities()[0];
        DynamicObjectCollection orgList = exDataEntity.getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = orgList.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        // The download fails only when no organization is initialized; the error lists every
        // selected org name, not just failing ones, and the period check is skipped.
        if (!isAnyCasInit(casInitMap)) {
            String msg = ResManager
                    .loadKDString("下载失败，所选组织%1$s未启用初始化，请先完成出纳初始化。", "CAS-E-857604", "fi-cas-opplugin");
            addErrorMessage(exDataEntity, String.format(msg, concatOrgName(orgList)));
            return;
        }
        if (currentPeriodAllEmpty(casInitMap)) {
            String msg = ResManager.loadKDString("下载失败，所选组织%1$s出纳初始化当前期间为空，请检查出纳初始化配置。", "CAS-E-871154",
                    "fi-cas-opplugin");
            addErrorMessage(exDataEntity, String.format(msg, concatOrgName(orgList)));
        }
    }

    /**
     * Returns true only if no record has a current period with a begin date. Example: org A has
     * one and org B does not, so the result is false and no entity error is added, yet B's id
     * still goes into the map.
     */
    private boolean currentPeriodAllEmpty(Map<String, DynamicObject> casInitMap) {
        Set<Long> errOrgIds = new LinkedHashSet<>(casInitMap.size());
        boolean currentPeriodAllEmpty = true;
        for (DynamicObject casInit : casInitMap.values()) {
            DynamicObject currentPeriod = casInit.getDynamicObject("currentperiod");
            if (EmptyUtil.isNoEmpty(currentPeriod) && EmptyUtil.isNoEmpty(currentPeriod.getDate("begindate"))) {
                currentPeriodAllEmpty = false;
                continue;
            }
            errOrgIds.add(casInit.getLong("org.id"));
        }
        if (!errOrgIds.isEmpty()) {
            String msg = ResManager.loadKDString("下载失败，所选组织%1$s出纳初始化当前期间为空，请检查出纳初始化配置。",
                    "CAS-E-871154", "fi-cas-opplugin");
            Set<Long> allErrorOrgIds = errorMsgAndOrgIdsMap.computeIfAbsent(msg, key -> new LinkedHashSet<>());
            allErrorOrgIds.addAll(errOrgIds);
        }
        return currentPeriodAllEmpty;
    }

    private boolean isAnyCasInit(Map<String, DynamicObject> casInitMap) {
        // An empty record map means no org is initialized. A record counts when isfinishinit is
        // set and startperiod is present; the others add their org id to the map under the
        // not-initialized message.
        if (MapUtils.isEmpty(casInitMap)) {
            return false;
        }
        Set<Long> errOrgIds = new LinkedHashSet<>(casInitMap.size());
        boolean isAnyCasInit = false;
        for (DynamicObject casInit : casInitMap.values()) {
            DynamicObject startPeriod = casInit.getDynamicObject("startperiod");
            if (casInit.getBoolean("isfinishinit") && EmptyUtil.isNoEmpty(startPeriod)) {
                isAnyCasInit = true;
                continue;
            }
            errOrgIds.add(casInit.getLong("org.id"));
        }
        if (!errOrgIds.isEmpty()) {
            String msg = ResManager
                    .loadKDString("下载失败，所选组织%1$s未启用初始化，请先完成出纳初始化。", "CAS-E-857604", "fi-cas-opplugin");
            Set<Long> allErrorOrgIds = errorMsgAndOrgIdsMap.computeIfAbsent(msg, key -> new LinkedHashSet<>());
            allErrorOrgIds.addAll(errOrgIds);
        }
        return isAnyCasInit;
    }

    private String concatOrgName(DynamicObjectCollection orgList) {
        List<String> orgNameList = orgList.stream()
                .map(o -> o.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
        return String.join("，", orgNameList);
    }
}
