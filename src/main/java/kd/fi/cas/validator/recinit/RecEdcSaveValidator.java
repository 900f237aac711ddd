/*
 * Rejects saving a record that enables reconciliation for an org when the org has no finished
 * initialization record, when getExistRecEdcOrgIds already lists the org, or when the org's
 * current period no longer matches the record's recperiod. Org ids are gathered once, so both
 * helper lookups run as one batch before the per-record loop.
 */
package kd.fi.cas.validator.recinit;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class RecEdcSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		Set<Long> orgIdList = Arrays.stream(dataEntities)
				.filter(c -> c.getDataEntity().getDynamicObject("org") != null)
				.map(c -> c.getDataEntity().getDynamicObject("org").getLong("id"))
				.collect(Collectors.toSet());

		Map<Long, DynamicObject> orgInitMap = SystemStatusCtrolHelper.loadFinishInits(orgIdList);

		Set<Long> recEdcOrgs = SystemStatusCtrolHelper.getExistRecEdcOrgIds(orgIdList);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();

			DynamicObject org = info.getDynamicObject("org");

			DynamicObject orgInit = org == null ? null : orgInitMap.get(org.getLong("id"));

			if (orgInit == null) {
				addErrorMessage(
						dataEntity,
						ResManager
								.loadKDString(
										"组织未结束出纳初始化，不允许启用对账。",
										"RecEdcSaveValidator_0", "fi-cas-opplugin")
				);
			}
			if (org == null) {
				continue;
			}

			// These checks are independent, so one record can collect several error messages at
			// once.
			if (recEdcOrgs.contains(org.getLong("id")))

			{
				addErrorMessage(
						dataEntity,
						ResManager
								.loadKDString(
										"组织已启用对账，不允许重复启用。",
										"RecEdcSaveValidator_1", "fi-cas-opplugin")
				);
			}

			// The period check needs the init record, because the current period is read from it.
			if (orgInit != null) {
				DynamicObject currentperiod = orgInit.getDynamicObject("currentperiod");
				DynamicObject recperiod = info.getDynamicObject("recperiod");

				// Periods are compared by primary key, and a missing current period on the init
				// record also fails.
				if (currentperiod == null || !currentperiod.getPkValue().equals(recperiod.getPkValue())) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString(
											"组织当前期间已变化，请确认启用银企对账期间是否正确，如需继续请先反结账使得当前期间与启用期间相同，或者刷新界面获取最新当前期间启用对账。",
											"RecEdcSaveValidator_2", "fi-cas-opplugin")
					);
				}
			}

		}

	}


}
