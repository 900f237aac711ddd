/*
 * Operation services of payment bills (cas_paybill). The manual booking service books paid bills
 * into the journal (CasPaymentManualBookImpl). The unsubmit service accepts only submitted bills,
 * the unaudit service only audited bills whose voucher is not made yet; both put a bill back to
 * saved.
 */
package kd.fi.cas.business.opservice.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.CasPaymentManualBookImpl;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentBillFactory {

    private PaymentBillFactory() {
    }

    public static IOpService getManualBookService() {
        return new CasPaymentManualBookImpl();
    }

    public static IOpService getUnSubmitService() {
        return new BackToSaveService(BillStatusEnum.SUBMIT);
    }

    public static IOpService getUnAuditService() {
        return new BackToSaveService(BillStatusEnum.AUDIT);
    }

    private static class BackToSaveService implements IOpService {

        private final BillStatusEnum from;

        BackToSaveService(BillStatusEnum from) {
            this.from = from;
        }

        @Override
        public void validate(DynamicObject bill) {
            String billNo = bill.getString("billno");
            if (!from.getValue().equals(bill.getString("billstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据不是%2$s状态。",
                        "PaymentBillFactory_0", "fi-cas-business"), billNo, from.getValue()));
            }
            if (from == BillStatusEnum.AUDIT && bill.getBoolean("isvoucher")) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：单据已生成凭证，请先删除凭证。",
                        "PaymentBillFactory_1", "fi-cas-business"), billNo));
            }
        }

        @Override
        public void process(DynamicObject bill) {
            bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
    }
}
