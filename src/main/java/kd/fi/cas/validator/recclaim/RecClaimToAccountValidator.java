/*
 * Checks receipt claim notices (cas_claimcenterbill) before they are confirmed to account. A notice
 * must have been claimed (partly or fully) or be under change or appeal. Unless it may be confirmed
 * in part (a receipt notice of an org whose claimpartconfirm parameter is on), it must be claimed in
 * full and none of its claim bills (cas_claimbill, sourceid the notice id) may still be saved or
 * submitted but not audited.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;

public class RecClaimToAccountValidator extends AbstractValidator {

    private static final List<String> CONFIRMABLE = Arrays.asList(ClaimStatusEnum.PART.getValue(), ClaimStatusEnum.CLAIMED.getValue(),
            ClaimStatusEnum.CHANGE.getValue(), ClaimStatusEnum.APPEAL.getValue());

    @Override
    public void validate() {
        List<Long> orgIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getDynamicObject("org"))
                .map(org -> org == null ? 0L : org.getLong("id")).distinct().collect(Collectors.toList());
        Map<String, Object> partParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "claimpartconfirm");
        Set<String> noticeIds = Arrays.stream(dataEntities).map(e -> String.valueOf(e.getDataEntity().getPkValue())).collect(Collectors.toSet());
        Set<String> pendingNoticeIds = new HashSet<>();
        QFilter pending = new QFilter("sourcetype", "=", "cas_claimcenterbill").and(new QFilter("sourceid", "in", noticeIds))
                .and(new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue())));
        QueryServiceHelper.query("cas_claimbill", "sourceid", new QFilter[]{pending}).forEach(row -> pendingNoticeIds.add(row.getString("sourceid")));
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject notice = data.getDataEntity();
            String billNo = notice.getString("billno");
            if (!CONFIRMABLE.contains(notice.getString("claimstatus"))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("认领通知单%s只有处于部分认领、已认领、变更中或申诉中状态时才能确认入账。", "RecClaimToAccountValidator_0", "fi-cas-opplugin"), billNo));
                continue;
            }
            DynamicObject org = notice.getDynamicObject("org");
            boolean partAllowed = BusinessTypeEnum.REC.getValue().equals(notice.getString("businesstype"))
                    && SystemParameterHelper.getBoolean(partParams.get(String.valueOf(org == null ? 0L : org.getLong("id"))));
            if (partAllowed) {
                continue;
            }
            if (notice.getBigDecimal("unclaimamount").signum() != 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("认领通知单%s未全部认领，且其组织不允许部分确认。", "RecClaimToAccountValidator_1", "fi-cas-opplugin"), billNo));
            }
            if (pendingNoticeIds.contains(String.valueOf(notice.getPkValue()))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("认领通知单%s存在未审核的认领单。", "RecClaimToAccountValidator_2", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
