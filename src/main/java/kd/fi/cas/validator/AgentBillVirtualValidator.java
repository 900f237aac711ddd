/*
 * Check of agent pay bills settled virtually (a virtual settlement type moves no money): the payer
 * bank account of such a bill must be a virtual account, one whose bank is a visible virtual bank
 * (VisibleVirtualAcctHelper). The virtual accounts among the bills' accounts are read in one query.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.BaseDataHelper;

public class AgentBillVirtualValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> accountIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getDynamicObject("payeracctbank") != null && BaseDataHelper.isSettleTypeVirtual(info.getDynamicObject("settletype"))) {
                accountIds.add(info.getLong("payeracctbank.id"));
            }
        }
        if (accountIds.isEmpty()) {
            return;
        }
        Set<Long> virtualIds = new HashSet<>();
        QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{new QFilter("id", "in", accountIds),
                VisibleVirtualAcctHelper.virtualAcctQf()}).forEach(row -> virtualIds.add(row.getLong("id")));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getDynamicObject("payeracctbank") != null && BaseDataHelper.isSettleTypeVirtual(info.getDynamicObject("settletype"))
                    && !virtualIds.contains(info.getLong("payeracctbank.id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为虚拟结算时，付款银行账户必须为虚拟账户。",
                        "AgentBillVirtualValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
