/*
 * Checks one transaction detail before refund handling. It loads the detail named by the
 * operation's detailId variable and rejects it unless it is still waiting for confirmation. Where
 * the company's setting requires it, the detail must also carry a refund source.
 */
package kd.fi.cas.validator.refund;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细退票处理校验器
 */
public class DetailRenoteValidator extends AbstractValidator {

	private static final String WAIT_SURE = "0";

	@Override
	public void validate() {
		// Only the first entity receives messages; the record being checked comes from the option,
		// not from this entity.
		ExtendedDataEntity dataEntity = getDataEntities()[0];
		OperateOption option = this.getOption();
		// A non-numeric detailId value makes parseLong throw before any query runs.
		Long transDetailId = Long.parseLong(option.getVariableValue("detailId"));
		QFilter filter = new QFilter("id", "=", transDetailId);
		DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas",
				"id,receredtype,refundsource,creditamount,company.id", filter.toArray());
		Long orgId = transDetail.getLong("company.id");
		if(!WAIT_SURE.equals(transDetail.getString("receredtype"))){
			String msg = ResManager.loadKDString("请选择待确认的流水进行退票处理。", "DetailRenoteValidator_1", "fi-cas-opplugin", new Object[0]);
			addErrorMessage(dataEntity, msg);
			return;
		}
		// The refund-source check is skipped only when the credit amount is non-empty and
		// RefundHelper reports the check as off for the detail's company; in every other case a
		// blank refundsource is an error.
		boolean skipRefundSourceCheck = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount"))
				&& !RefundHelper.getIsRefundSourceCheck(orgId);
		if (!skipRefundSourceCheck && StringUtils.isBlank(transDetail.getString("refundsource"))) {
			String msg = ResManager.loadKDString("不可选择退票来源为空的流水进行退票处理。", "DetailRenoteValidator_2", "fi-cas-opplugin", new Object[0]);
			addErrorMessage(dataEntity, msg);
		}
	}

}
