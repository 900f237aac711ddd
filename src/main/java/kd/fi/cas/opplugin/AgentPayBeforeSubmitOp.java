/*
 * Before an agent pay bill is submitted, this widens the set of fields loaded onto each bill. The
 * added fields cover payee, bank account, settlement type, exchange rates, booking dates, source
 * data and every entry property. It then adds two checks: a submit check, and a payee-type
 * enablement check tied to cas_agentpaybill.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.validator.AgentPayBillSubmitAndBeforeValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;

/**
 * 付款单提交操作插件
 */
public class AgentPayBeforeSubmitOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys appended to this list join the fields loaded for the operation, so the submit
        // validators can read them from the bills.
        List<String> lst = e.getFieldKeys();
        lst.add("payee");
        lst.add("payeracctbank");
        lst.add("settletype");

        lst.add("exratedate"); // 汇率表日期
        lst.add("exratetable"); // 汇率表名称
        lst.add("exchangerate");//汇率
        lst.add("basecurrency"); // 本位币
        lst.add("currency"); // 币种
        lst.add("payquotation");//原币对本位币汇率标价方式

        // These are the settlement-currency counterparts of the original-currency rate, date,
        // table and quotation fields above.
        lst.add("dpexchangerate"); // 结算汇率
        lst.add("dpcurrency"); // 结算币种
        lst.add("dpexratedate"); // 结算币别换算表日期
        lst.add("dpexratetable"); // 结算币别换算表名称
        lst.add("dppayquotation"); //结算本位币汇率标价方式

        // 协议汇率
        lst.add("agreedrate");
        lst.add("agreedquotation");
        lst.add("entry.payee");

        lst.add("payeetypelist");
        lst.add("payeetype");

        lst.add("bookdate"); // 记账日期
        lst.add("entry.e_bookdate"); // 分录 记账日期
        lst.add("sourcebilltype");
        lst.add("sourcetype");

        // The service helper supplies further keys of its own, which are appended after the fixed
        // ones.
        lst.addAll(AgentPayServiceHelper.getSelector());

        lst.add("paymentchannel");
        lst.add("e_remark");

        // Adds every property of the entry collection of cas_agentpaybill, so entry fields not
        // named above are requested too.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill","entry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AgentPayBillSubmitAndBeforeValidator());
        e.addValidator(new PayeeTypeEnableValidator("cas_agentpaybill"));
    }

}
