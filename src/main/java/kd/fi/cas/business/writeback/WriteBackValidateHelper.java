/*
 * Write-back checks run by validators: the expense-claim source bills (er_*) that the pay check
 * leaves to their own module, and a check that throws the write-back service's message.
 */
package kd.fi.cas.business.writeback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackValidateHelper {

    private static final Set<String> ER_VALIDATE_BILLS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "er_dailyreimbursebill", "er_tripreimbursebill", "er_publicreimbursebill", "er_dailyloanbill",
            "er_tripreqbill", "er_repaymentbill")));

    private WriteBackValidateHelper() {
    }

    /** 费用报销类源单：确认付款时不做回写校验 */
    public static Set<String> getErValidateBills() {
        return ER_VALIDATE_BILLS;
    }

    /** Throws the write-back service's message when the bill may not go through the operation. */
    public static void writeBackValidate(DynamicObject bill, WriteBackOperateEnum op, Class<? extends AbstractWriteBackConsumer> consumer) {
        String sourceBillType = bill.getString("sourcebilltype");
        if (op == WriteBackOperateEnum.PAYVALIDATE && ER_VALIDATE_BILLS.contains(sourceBillType)) {
            return;
        }
        String msg = WriteBackServiceImpl.getInstance().validate(bill, op, consumer, sourceBillType, null);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }
}
