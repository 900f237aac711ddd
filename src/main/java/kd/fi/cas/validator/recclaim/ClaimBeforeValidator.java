/*
 * Checks a batch of claim notices before the claim operation, adding errors rather than stopping
 * at the first failure. Claim bills are loaded once for the whole batch: those created by the
 * current user, in SUBMIT or SAVE status, of claim type CLAIM, and linked through claimno to the
 * batch's bill numbers. They are then grouped by claimno, so each notice finds its own bills by
 * billno. Each notice is checked for claim status, for a mix of "pay" and receipt types in the
 * batch, and for amount signs unless org parameter cs120 is true. It is also checked for an
 * existing submitted bill, or for a newest saved bill with several entries.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 认领操作添加校验
 */
public class ClaimBeforeValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Grouping covers the whole batch and serves only the mixed-type check, so that check
		// gives the same answer for every notice.
		Map<String, List<ExtendedDataEntity>> businessType = Arrays.stream(this.dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getString("businesstype")));
		List<String> billNoList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getString("billno")).collect(Collectors.toList());
		List<Object> billStatusList = new ArrayList<Object>();
		billStatusList.add(BillStatusEnum.SUBMIT.getValue());
		billStatusList.add(BillStatusEnum.SAVE.getValue());
		// The four filters are combined so that only the current user's unfinished bills of claim
		// type CLAIM are returned.
		QFilter qFilter = new QFilter("claimno", "in", billNoList);
		QFilter billstatusQf = new QFilter("billstatus", "in", billStatusList);
		QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
		QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
		DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,billstatus,createtime,entryentity", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
		// Keyed by claimno, which holds a notice's billno, so each notice's lookup below is a map
		// hit instead of a query.
		Map<String, List<DynamicObject>> claimMap = Arrays.stream(claimBills).collect(Collectors.groupingBy(o -> o.getString("claimno")));
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject claimData = data.getDataEntity();
			// 收款金额
			BigDecimal reAmount = claimData.getBigDecimal("reamount");
			// 未认领金额
			BigDecimal unClaimAmount = claimData.getBigDecimal("unclaimamount");
			// 认领状态
			if (!StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.WAIT.getValue()) &&
					!StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.PART.getValue())
					&& !StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue())) {
				// Reached when the status is none of WAIT, PART or CLAIMED.
				String msg = ResManager.loadKDString("只有可认领的记录，才能进行认领操作。", "ClaimNoticeEditPlugin_31", "fi-cas-formplugin", new Object[0]);
				this.addMessage(data, msg, ErrorLevel.Error);
			}
			// Read per notice through the notice's org id; when true, the amount-sign checks below
			// are skipped entirely.
			boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"), "cs120");
			// True for every notice once the batch holds "pay" together with "rec" or "recticket",
			// so each notice gets this error.
			if (businessType.containsKey("pay") && (businessType.containsKey("rec") || businessType.containsKey("recticket"))) {
				String msg = ResManager.loadKDString("批量认领不同时支持付款和收款，请重新选择。", "ClaimBeforeValidator_3", "fi-cas-opplugin", new Object[0]);
				this.addMessage(data, msg, ErrorLevel.Error);
			}
			//是否允许认领超出认领单
			if (!isExcess) {
				//收款金额>0时，未认领金额须>0
				if (reAmount.compareTo(BigDecimal.ZERO) > 0 && unClaimAmount.compareTo(BigDecimal.ZERO) <= 0) {
					// Examples: reamount 100 with unclaimamount 0 fails here; reamount -50 with
					// unclaimamount 0 fails the next rule; reamount 0 passes both.
					String msg = ResManager.loadKDString("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择。", "ClaimBeforeValidator_0", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
				}  //收款金额<0时，未认领金额须<0
				else if (reAmount.compareTo(BigDecimal.ZERO) < 0 && unClaimAmount.compareTo(BigDecimal.ZERO) >= 0) {
					String msg = ResManager.loadKDString("收款金额为负数，未认领金额小于0的认领通知单，才能够认领/批量认领，请重新选择。", "ClaimBeforeValidator_4", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
				}
			}
			//获取目前存在认领单
			List<DynamicObject> claimblls = claimMap.get(claimData.getString("billno"));
			// The list is null when the user has no matching bill for this notice, and the
			// remaining checks are then skipped.
			if (null != claimblls && claimblls.size() > 0) {
				//判断当前通知单是否存在已提交的认领单
				List<DynamicObject> submitDtList = claimblls.stream().filter(o -> BillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
				// Any single submitted bill blocks the notice.
				if (null != submitDtList && submitDtList.size() > 0) {
					String msg = ResManager.loadKDString("当前用户已有已提交的认领单，不能认领/批量认领，请重新选择。", "ClaimBeforeValidator_1", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
				} else { //1.有对应暂存单  2.非提交，则当前为暂存单
					//目前最新认领单
					DynamicObject recentObj = null;
					// Reaching here means every matching bill is in SAVE status, and the newest
					// one is picked by createtime.
					Date recentDate = null;
					for (DynamicObject claimbill : claimblls) {
						Date createtime = claimbill.getDate("createtime");
						// The first bill seeds the search, and a later bill replaces it only when
						// strictly newer, so a tie keeps the earlier bill in load order.
						if (recentDate == null) {
							recentDate = createtime;
							recentObj = claimbill;
						}
						// 创建时间越晚，数据越新
						if (createtime.compareTo(recentDate) > 0) {
							recentObj = claimbill;
							recentDate = createtime;
						}
					}
					//判断目前最新认领单是否存在多条明细
					if (recentObj != null && recentObj.getDynamicObjectCollection("entryentity").size() > 1) {
						// Only a newest saved bill with more than one entry blocks the notice;
						// zero or one entry passes.
						String msg = ResManager.loadKDString("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择。", "ClaimBeforeValidator_2", "fi-cas-opplugin", new Object[0]);
						this.addMessage(data, msg, ErrorLevel.Error);
					}
				}
			}
		}

	}
}
