/*
 * Sends payment bills back to their payment schedules. Each bill is reloaded in full, and the
 * actual amounts on its entries are summed per schedule id across the whole batch. Each bill then
 * calls the psd service backPayBillRollBackSchedule; a failure result throws. On success the bill
 * is reset to saved and waiting for scheduling, and schedule ids on affected entries are swapped
 * for the new ids the service returns. Each bill is saved in its own new transaction; if the save
 * fails, the result fails with the bill's error, the backPayBillRollBack service is called and the
 * loop goes on. Finally, letter-of-credit allocation data is deleted for all bills that were saved.
 */
package kd.fi.cas.opplugin.payment;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.rpc.model.PayBillBackResult;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.opplugin.model.PayBillBackRequest;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentPayScheBackValidator;

/**
 * @Description 付款单退单操作插件
 */
public class PaymentPayScheBackOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayScheBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iswaitsche");
        fieldKeys.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentPayScheBackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> pkList = Arrays.stream(dataEntities)
                .map(i1 -> i1.getPkValue()).collect(Collectors.toList());
        // The bills are reloaded in full because only three fields are prepared, while entries,
        // draft bills, settlement type and other fields are read and written below.
        DynamicObject[] dbDataArr = BusinessDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper
                .getDataEntityType("cas_paybill"));

        // Primary keys are unique, so toMap sees no duplicate keys. The lookup below assumes every
        // data entity was found on reload.
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(dbDataArr)
                .collect(Collectors.toMap(
                        i1 -> i1.getPkValue(), Function.identity()
                ));
        String reason = getOption().getVariableValue("reason", "");
        //计划付款单对应的实际付款金额合计
        Map<Long, BigDecimal> backPayAmount = new HashMap<>(4);
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            DynamicObject dbData = dbDataMap.get(pkValue);
            DynamicObjectCollection entries = dbData.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long paySchId = entry.getLong("e_scheid");
                // This seeds a zero so the add below always has a base.
                if (!backPayAmount.containsKey(paySchId)) {
                    backPayAmount.put(paySchId, BigDecimal.ZERO);
                }
                BigDecimal actAmount = entry.getBigDecimal("e_actamt");
                BigDecimal storeAmount = backPayAmount.get(paySchId);
                BigDecimal amount = storeAmount.add(actAmount);
                backPayAmount.put(paySchId, amount);
            }
        }
        List<DynamicObject> savedPayBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            List<DynamicObject> needUpdatePayBillList=new ArrayList<>(10);
            Object pkValue = dataEntity.getPkValue();
            DynamicObject dbData = dbDataMap.get(pkValue);
            DynamicObjectCollection entry = dbData.getDynamicObjectCollection("entry");
            // These are the schedule ids of this bill's entries, in entry order. They are used
            // both in the request and in the query for other bills.
            List<Object> schIdList = entry.stream().map(i1 -> i1.get("e_scheid")).collect(Collectors.toList());
            String settType = dbData.getString(String.join(".", "settletype", "settlementtype"));
            //收集关联票据的id
            DynamicObjectCollection drafts = dbData.getDynamicObjectCollection("draftbill");
            // Draft-bill rows with no base data are skipped, so only linked draft ids are sent.
            List<Long> draftIds = drafts.stream().filter(o->o.getDynamicObject("fbasedataid") != null).map(o->o.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            //调用psd微服务实现退单
            PayBillBackRequest payBillBackRequest = new PayBillBackRequest();
            payBillBackRequest.setBackPayBillId(Long.valueOf(pkValue.toString()));
            payBillBackRequest.setPayBillType(settType);
            payBillBackRequest.setDraftIds(draftIds);
            payBillBackRequest.setSchDataIdList(schIdList);
            payBillBackRequest.setReason(reason);
            payBillBackRequest.setBackPayAmount(backPayAmount);
            String request = JSON.toJSONString(payBillBackRequest);
            String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService",
                    "backPayBillRollBackSchedule", new Object[]{request});
            PayBillBackResult payBillBackResult = JSON.parseObject(resultStr, PayBillBackResult.class);
            // This throw is outside the per-bill transaction, so it ends the whole operation.
            // Bills processed earlier in the loop have already been sent back and saved.
            if (!payBillBackResult.getSuccess()) {
                logger.error(String.format("\u8c03\u7528psd\u9000\u5355\u5fae\u670d\u52a1\u5f02\u5e38\uff0c{%s}", payBillBackResult.getErrMsg()));
                throw new KDBizException(payBillBackResult.getErrMsg());
            }
            //排除当前单据，查询关联同一计划付款单的其他付款单
            DynamicObjectCollection otherPayBillColl = QueryServiceHelper.query("cas_paybill", "id",
                    new QFilter[]{new QFilter(String.join(".", "entry", "e_scheid"), "in", schIdList),
                            new QFilter("iswaitsche", "=", "0"), new QFilter("id", "!=", pkValue)});
            List<Object> otherPayBillIdList = otherPayBillColl.stream().map(i1 -> i1.get("id")).collect(Collectors.toList());
            DynamicObject[] otherPayBillArr = BusinessDataServiceHelper.load(otherPayBillIdList.toArray(), MetadataServiceHelper
                    .getDataEntityType("cas_paybill"));
            for (int j = 0; j < otherPayBillArr.length; j++) {
                otherPayBillArr[j] = dbDataMap.getOrDefault(otherPayBillArr[j].getPkValue(), otherPayBillArr[j]);
            }
            // This clears the send-back and bank-submission state, so the bill returns to saved
            // and waits for scheduling again.
            dbData.set("iswaitsche", "1");
            dbData.set("billstatus", BillStatusEnum.SAVE.getValue());
            dbData.set("reason", reason);
            dbData.set("backuser", Long.valueOf(RequestContext.get().getUserId()));
            dbData.set("backdate", new Date());
            dbData.set("iscommitbe", "0");
            dbData.set("commitbetime", null);
            dbData.set("bankpayingid", 0L);
            dbData.set("bankpaystatus", " ");
            dbData.set("bankreturnmsg", " ");
            dbData.set("isrepulsed", "0");
            dbData.set("repulsedreason", " ");
            List<Long> newPaySchBillIdList = payBillBackResult.getNewPaySchBillIdList();
            List<Long> oldPaySchBillIdList = payBillBackResult.getOldPaySchBillIdList();
            needUpdatePayBillList.add(dbData);
            // For these settlement types the schedule ids are rewritten on the other bill, and the
            // draft link and draft info of this bill are cleared. For other types the ids are
            // rewritten on this bill.
            if (SettleMentTypeEnum.CHECK.getValue().equals(settType) || SettleMentTypeEnum.BUSINESS.getValue().equals(settType) ||
                    SettleMentTypeEnum.BANK.getValue().equals(settType) || SettleMentTypeEnum.CREDIT.getValue().equals(settType)
                    || SettleMentTypeEnum.CREDITOPEN.getValue().equals(settType)) {
                //以本次单据为发起单据，原计划付款单推了其他单据发起付款
                if (otherPayBillArr.length > 0) {
                    // Only the first other bill found is changed. Entries are matched by schedule id:
                    // an entry whose schedule id is at position i in the old list gets the i-th new id.
                    // Example: entries with old ids 11 and 12, with new ids [21, 22], become 21
                    // and 22.
                    List<DynamicObject> oldPsySchEntryList = otherPayBillArr[0].getDynamicObjectCollection("entry").stream()
                            .filter(i1 -> oldPaySchBillIdList.contains(i1.getLong("e_scheid")))
                            .collect(Collectors.toList());
                    for (int i = 0; i < oldPsySchEntryList.size(); i++) {
                        oldPsySchEntryList.get(i).set("e_scheid", newPaySchBillIdList.get(oldPaySchBillIdList.indexOf(oldPsySchEntryList.get(i).getLong("e_scheid"))));
                    }
                    needUpdatePayBillList.add(otherPayBillArr[0]);
                }
                dbData.set("draftbill", null);
                DynamicObjectCollection draftInfo = dbData.getDynamicObjectCollection("cas_draftinfo");
                if (draftInfo != null && EmptyUtil.isNoEmpty(draftInfo)) {
                    draftInfo.clear();
                }
            } else {
                //以本次单据为发起单据，原计划付款单推了其他单据发起付款
                if (otherPayBillArr.length > 0) {
                    // In this branch, the ids are rewritten on this bill only when some other bill
                    // shares its schedules. Otherwise the entries keep their old schedule ids.
                    DynamicObjectCollection payBillEntry = dbData.getDynamicObjectCollection("entry");
                    List<DynamicObject> oldPsySchEntryList = payBillEntry.stream()
                            .filter(i1 -> oldPaySchBillIdList.contains(i1.getLong("e_scheid")))
                            .collect(Collectors.toList());
                    for (int i = 0; i < oldPsySchEntryList.size(); i++) {
                        oldPsySchEntryList.get(i).set("e_scheid", newPaySchBillIdList.get(oldPaySchBillIdList.indexOf(oldPsySchEntryList.get(i).getLong("e_scheid"))));
                    }
                }
            }
            // Each bill is saved in its own new transaction, so a failure rolls back only this
            // bill's write-back and save.
            TXHandle h = TX.requiresNew("backPayBill.tx");
            try {
                //回写保证到账的计划付款单

                if (PayBillHepler.isLCSettlement(dbData)){
                    PayBillHepler.payApplyBillWriteBackArrival(dbData, WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class);
                    dbData.set("settletnumber", null);
                }

                SaveServiceHelper.save(needUpdatePayBillList.toArray(new DynamicObject[0]));
                savedPayBillList.add(dbData);
            } catch (Exception exception) {
                h.markRollback();
                logger.error("付款单保存异常,%s", exception);
                // The bill was not sent back, so the operation does not succeed.
                OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue);
                errorInfo.setMessage(String.format(ResManager.loadKDString("付款单保存异常，%s", "PaymentPayScheBackOp_0",
                        "fi-cas-opplugin"), exception.getMessage()));
                this.getOperationResult().addErrorInfo(errorInfo);
                this.getOperationResult().setSuccess(false);
                // The psd side has already sent the bill back, so this call asks it to undo the
                // send-back. Its own failure is only logged, and the loop continues with the next
                // bill.
                try {
                    //回滚退单
                    DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService",
                            "backPayBillRollBack", new Object[]{Long.valueOf(pkValue.toString())});
                } catch (Exception except) {
                    logger.error(String.format("出纳退单回滚异常，【%s】", except));
                }

            } finally {
                h.close();
            }
        }
        //删除信用证分摊数据
        OperateOption option = OperateOption.create();
        option.setVariableValue("clearSettletNumber", "true");
        if (!savedPayBillList.isEmpty()) {
            PayBillHepler.writeBackLetterCredit("delete", true, option, savedPayBillList.toArray(new DynamicObject[0]));
        }
    }
}
