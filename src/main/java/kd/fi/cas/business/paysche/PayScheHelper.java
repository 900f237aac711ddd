/*
 * Fund scheduling of payment bills. initIsWaitSche settles each bill's iswaitsche flag (the bill
 * waits for a payment schedule before it is paid): a bill pushed by a schedule (option variable
 * isSchePush) has been scheduled already and does not wait; any other bill waits when its org has
 * scheduling on (parameter psd001 of the psd application) and PaymentPayScheduleSource accepts it.
 * Bills past submission (audited, paid, in payment) keep their flag.
 */
package kd.fi.cas.business.paysche;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.EmptyUtil;

public class PayScheHelper {

    private PayScheHelper() {
    }

    public static void initIsWaitSche(List<DynamicObject> payBills, OperateOption option) {
        if (EmptyUtil.isEmpty(payBills)) {
            return;
        }
        boolean isSchePush = option != null && EmptyUtil.isNoEmpty(option.getVariableValue("isSchePush", ""));
        Set<Long> orgIds = payBills.stream().map(b -> DynamicObjectHelper.getPk(b, "org")).collect(Collectors.toSet());
        Map<String, Object> openMap = SystemParameterHelper.getSystemParamsByOrgIds(AppMetadataCache.getAppInfo("psd").getId(),
                orgIds, "psd001");
        for (DynamicObject payBill : payBills) {
            String status = payBill.getString("billstatus");
            if (!status.isEmpty() && !BillStatusEnum.SAVE.getValue().equals(status) && !BillStatusEnum.SUBMIT.getValue().equals(status)) {
                continue;
            }
            boolean isOpen = SystemParameterHelper.getBoolean(openMap.get(String.valueOf(DynamicObjectHelper.getPk(payBill, "org"))));
            payBill.set("iswaitsche", !isSchePush && PaymentPayScheduleSource.getInstance().isAddScheduleSource(payBill, isOpen));
        }
    }
}
