/*
 * Copies default payment settings from an enabled payment scheme onto newly imported pay bills.
 * The scheme id comes from the operation option tempid; when that option is absent or empty,
 * nothing happens. Each bill receives the scheme's bank account, settlement type, payment channel,
 * usage and expense item. It also receives any extension fields supplied through the
 * IInterPayPlanField extension point. The bills are then saved again in the same transaction,
 * after PayImpTemplateValidator has run.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PayImpTemplateValidator;
import kd.sdk.fi.cas.extpoint.paybill.IInterPayPlanField;

/**
 * 导入模板保存操作
 *
 */
public class PayImpTemplateOp extends AbstractOperationServicePlugIn {

    /* 这些来源单据类型不填充付款账户及结算方式 */
    private final Set<String> NOT_FILL_ACCOUNT_SETTLE_BILL_TYPES = new HashSet<String>() {{
        // Bills with one of these source bill types keep their own payer account and settlement
        // type; the other scheme values are still copied to them.
        add("bei_intelpay");
        add("bei_transdetail");
        add("bei_transdetail_cas");
        add("cas_claimcenterbill");
    }};


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
        lst.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayImpTemplateValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //导入后将数据与方案表的数据进行匹配，并且自动赋值
        if(dataEntities!=null && dataEntities.length>0){
            //查询当前上传的数据
            //拿到方案带入的值
            if(getOption().containsVariable("tempid")){
                String tempid = getOption().getVariableValue("tempid");
                if(CasHelper.isEmpty(tempid)){
                    return;
                }
                // In this map the keys are pay bill fields and the values are scheme fields,
                // matching how the two loads below use them.
                Map<String, String> extFieldMap = getExtFieldMap();

                // Only an enabled scheme matches, looked up by the numeric tempid; a non-numeric
                // value makes Long.valueOf throw.
                QFilter filter = new QFilter("id","=",Long.valueOf(tempid));
                filter.and(new QFilter("enable","=","1"));
                DynamicObject payPlan = BusinessDataServiceHelper.loadSingle("cas_interpayplan", FieldMapFillHelper.getQueryField("id,number,org,filtercon,payeracctbank,settletype,paymentchannel,usage,e_expenseitem", new HashSet<>(extFieldMap.values())), new QFilter[]{filter});
                // The bills are reloaded with every field the copy touches, and these reloaded
                // objects, not the event's entities, are the ones saved.
                Set<Long> idSet = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toSet());
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", FieldMapFillHelper.getQueryField("id,billno,payeracctbank,payeracctcash,payerbank,settletype,paymentchannel,usage,openorg,settleorg,entry.e_expenseitem,sourcebilltype", extFieldMap.keySet()), new QFilter[]{new QFilter("id", "in", idSet)});
                // When no bills are found for the ids, the method ends without saving.
                if (CasHelper.isEmpty(payBills)) {
                    return;
                }
                for (DynamicObject payBill : payBills) {
                    if (!NOT_FILL_ACCOUNT_SETTLE_BILL_TYPES.contains(payBill.getString("sourcebilltype"))) {
                        DynamicObject payerAcctBank = payPlan.getDynamicObject("payeracctbank");
                        if (payerAcctBank != null) {
                            // The scheme's account is loaded from bd_accountbanks through the
                            // cache, to get its bank and open org.
                            payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks",
                                    "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface");
                            DynamicObject openOrg = payBill.getDynamicObject("openorg");
                            // The account's open org is copied only when the bill has none, and it
                            // then becomes the settleorg of every entry row; an existing open org
                            // is left untouched.
                            if (CasHelper.isNotEmpty(payerAcctBank) && openOrg == null) {
                                payBill.set("openorg", payerAcctBank.getDynamicObject("openorg"));
                                setSettleorg(payBill);
                            }
                            payBill.set("payeracctbank", payerAcctBank);
                            payBill.set("payerbank", payerAcctBank.get("bank"));
                            // A bank payer account replaces any cash account, so the cash account
                            // is cleared.
                            payBill.set("payeracctcash", null);
                        }
                        DynamicObject payPlanSettleType = payPlan.getDynamicObject("settletype");
                        // An empty scheme settlement type leaves the bill's own value in place.
                        if (EmptyUtil.isNoEmpty(payPlanSettleType)) {
                            payBill.set("settletype", payPlanSettleType);
                        }
                    }

                    Object paymentchannel = payPlan.get("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel)) {
                        payBill.set("paymentchannel", paymentchannel);
                    }
                    // Usage is copied unconditionally, so an empty usage on the scheme clears the
                    // bill's usage.
                    payBill.set("usage", payPlan.get("usage"));
                    DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        // Every entry row gets the same scheme expense item, but only when the
                        // scheme sets one.
                        DynamicObject expenseitem = payPlan.getDynamicObject("e_expenseitem");
                        if (EmptyUtil.isNoEmpty(expenseitem)) {
                            row.set("e_expenseitem", expenseitem);
                        }
                    }
                    // Extension fields are copied from the scheme to the bill, paired as the map
                    // lists them.
                    FieldMapFillHelper.fillExtField(payBill, payPlan, extFieldMap, true);
                }
                // All bills are saved in a single call after the loop.
                SaveServiceHelper.save(payBills);
            }
        }
    }

    /**
     * Copies the bill's open org into settleorg on every entry row; a null open org clears the
     * field.
     */
    private void setSettleorg(DynamicObject payBill) {
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = payBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            rowInfo.set("settleorg", openorg);
        }

    }

    /**
     * 获取拓展字段map
     */
    private Map<String, String> getExtFieldMap() {
        // Takes the first map returned by the extension plugins, filters it with the pay bill
        // removal condition and returns that same map object. When there is no plugin result, or
        // the map is null or empty, an immutable empty map is returned.
        PluginProxy<IInterPayPlanField> pluginProxy =
                PluginProxy.create(IInterPayPlanField.class, "kd.sdk.fi.cas.extpoint.paybill.IInterPayPlanField.getExtFieldMap");
        List<Map<String, String>> extFieldMaps = pluginProxy.callReplace(plugin -> plugin.getExtFieldMap());
        if (EmptyUtil.isNoEmpty(extFieldMaps)) {
            Map<String, String> extFieldMap = extFieldMaps.get(0);
            if (extFieldMap != null && !extFieldMap.isEmpty()) {
                FieldMapFillHelper.filterExtFieldMap(extFieldMap, FieldMapFillHelper.getPayBillRemoveCondition());
                return extFieldMap;
            }
        }
        return Collections.emptyMap();
    }



}
