/*
 * Runs manual bookkeeping on payment bills through a service from PaymentBillFactory. When the
 * cdm_promissory_book option is true, it also resets the match flag of bills that are not matched
 * and saves them. The field iService is obtained separately from the instance that registerService
 * returns, and process is called on the field's instance.
 */
package kd.fi.cas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.enums.AutoMatchFlagEnum;

public class CasPaymentManualBookOp extends CommonOpServicePlugIn {

    private IOpService iService = PaymentBillFactory.getManualBookService();

    @Override
    protected IOpService registerService() {
        return PaymentBillFactory.getManualBookService();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] infos = e.getDataEntities();
        iService.process(infos);

        //cdm_promissory_book 选项
        String cdmPromissoryBook = getOption().getVariableValue("cdm_promissory_book", "false");
        boolean cdmFlag = Boolean.parseBoolean(cdmPromissoryBook);
        if (cdmFlag) {
            //判断是否已匹配，若未匹配，将对应的付款单匹配状态置为未匹配
            for (DynamicObject paybill : infos) {
                String matchflag = paybill.getString("matchflag");
                // Any flag other than ALL, SOME or ERROR, including null, becomes NONE.
                if (!AutoMatchFlagEnum.ALL.getValue().equals(matchflag) &&
                        !AutoMatchFlagEnum.SOME.getValue().equals(matchflag) &&
                        !AutoMatchFlagEnum.ERROR.getValue().equals(matchflag)) {
                    paybill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
                }
            }
            //批量保存
            SaveServiceHelper.save(infos);
        }
    }
}
