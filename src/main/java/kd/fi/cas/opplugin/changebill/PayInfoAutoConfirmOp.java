/*
 * Runs the payment-change confirm in two phases around the transaction, then tries an automatic
 * follow-up step on the confirmed bills. beginOperationTransaction runs the nested confirm
 * operation and, on success, asks for mutex locks on every bill except receipt changes sourced
 * from payment applications; it keeps the resulting ids in requestIds.
 * afterExecuteOperationTransaction reloads those bills, requires one source type and drives a
 * PayChgReviewExecutor through prepare, sign and success or failure callbacks. Messages gathered
 * in errMsgList become a KDBizException, and errors from a failed nested confirm wait in
 * errorInfoList until onReturnOperation. The fields hold state across these hooks, so they rely on
 * the framework calling them in that order.
 */
package kd.fi.cas.opplugin.changebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.sign.ISignExecutor;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoAutoConfirmOp extends AbstractOperationServicePlugIn {
    // 日志记录
    private static final Log logger = LogFactory.getLog(PayInfoAutoConfirmOp.class);
    // 是否需要补签标识
    AtomicBoolean needSign = new AtomicBoolean(false);
    // 错误信息列表
    private List<String> errMsgList = new ArrayList<>();
    /**
     * Filled when the nested confirm fails (each entry copied at Error level) or a mutex lock
     * request fails; entries are added to the operation result in onReturnOperation.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();
    // 错误信息key
    public static final String KEY_ERR_MSG = "_SignHandler_KEY_ERR_MSG";
    private static final String RECCHG = "recchg";
    public static final String OP_CONFIRM = "confirm";
    /**
     * Stays null when the nested confirm fails or every bill is a payment-application receipt
     * change; null makes getHandler return false and skips the lock release.
     */
    List<String> requestIds = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("chgtype");
        fieldKeys.add("recchg");
        fieldKeys.add("sourcetype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeracctcash");
        fieldKeys.add("entrys");
        fieldKeys.add("entrys.sourceentryid");
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        fieldKeys.add("changestatus");
        fieldKeys.add("entrys.afterrecerbank");
        fieldKeys.add("entrys.afterrecerbankname");
        fieldKeys.add("entrys.chgpayeeaccbankid");
        fieldKeys.add("entrys.changerecacctbank");
        fieldKeys.add("entrys.chgpayeeaccbank");
        fieldKeys.add("entrys.sourceentryid");
        fieldKeys.add("entrys.chguseraccbank");
        fieldKeys.add("entrys.chgaccountname");
        fieldKeys.add("iscashconfirm");
        // Adds every entry property of cas_paychgbill, so the entry fields loaded into the
        // entities go beyond the keys listed above.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_paychgbill", "entrys"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Confirms the same entities as a nested operation with this operation's options, inside
        // the current transaction.
        OperationResult result = OperationServiceHelper.executeOperate(OP_CONFIRM, "cas_paychgbill", e.getDataEntities(),
                this.getOption());
        if (result.isSuccess()) {
            DynamicObject[] dataList = e.getDataEntities();
            // Reads the entity name from the first element, so a non-empty entity array is
            // assumed.
            String entityName = e.getDataEntities()[0].getDataEntityType().getName();
            List<DynamicObject> filterList = new ArrayList<>(dataList.length);
            boolean hasData = false;
            boolean isPayApply = false;
            for (DynamicObject object : dataList) {
                // Example: three bills, all recchg with source cas_payapplybill, give hasData
                // false and isPayApply true, so the method returns early and requestIds stays
                // null.
                if (object.getString("chgtype").equals(RECCHG) && object.getString("sourcetype").equals("cas_payapplybill")) {//收款变更且源单为付款申请单
                    isPayApply = true;
                } else {//其他变更单
                    filterList.add(object);
                    hasData = true;
                }
            }
            // In a mixed batch, only the payment-application receipt changes are left out of the
            // lock request; the other bills still go on.
            if (!hasData && isPayApply) {
                return;
            }
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = filterList.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityName, OP_CONFIRM);
            // The ids returned here decide which bills getHandler loads and which locks the
            // finally block releases.
            requestIds = MutexServiceHelper.getRequestResultList(dataList, errors, request);
            errorInfoList.addAll(errors);
        } else {
            // Errors are copied, not thrown, so this hook still finishes normally.
            List<IOperateInfo> allErrorOrValidateInfoList = result.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfoList.isEmpty()) {
                //错误信息在返回操作结果时统一添加
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(errInfo.getPkValue());
                    operateErrorInfo.setTitle(errInfo.getTitle());
                    operateErrorInfo.setMessage(errInfo.getMessage());
                    errorInfoList.add(operateErrorInfo);
                });
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            // 执行自动确认
            needSign.set(getHandler(true, e));
            // Returning here leaves needSign true, so the finally block keeps the locks.
            if (needSign.get()) {
                return;
            }
            // 没有抛异常，但有错误需要提示用户
            String errorMessage = getErrorMessage();
            if (errorMessage != null && errorMessage.length() > 0) {
                // In a batch, the collected text is wrapped in a confirm-succeeded message; for
                // one bill the text is thrown unchanged.
                if (e.getDataEntities().length > 1) {
                    // 批量确认单据
                    throw new KDBizException(String.format(ResManager.loadKDString("确认成功， 但有部分错误消息需要确认：%s。", "PayInfoChgCrossBillSignPlugin_1_1", "fi-cas-opplugin", new Object[0]), errorMessage));
                } else {
                    // 单张单据直接抛出错误信息
                    throw new KDBizException(errorMessage);
                }
            }

        } catch (Exception ex) {
            // Clearing the flag makes the finally block release the locks after any exception.
            needSign.set(false);
            // Turns the mixed-source-type error from getHandler into a business exception shown to
            // the user.
            if (ex instanceof IllegalArgumentException) {
                throw new KDBizException(ex.getMessage());
            } else {
                throw ex;
            }
        } finally {
            // Releases under the first entity's type name and the same confirm key used when the
            // locks were requested.
            if (requestIds != null && !needSign.get()) {
                MutexServiceHelper.batchRelease(requestIds, e.getDataEntities()[0].getDataEntityType().getName(), OP_CONFIRM);
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * isInit is not read. The method returns whether the executor's sign operation failed.
     */
    public Boolean getHandler(boolean isInit, AfterOperationArgs e) {
        String entityName = e.getDataEntities()[0].getDataEntityType().getName();
        if (requestIds == null) {
            return Boolean.FALSE;
        }
        // Reloads the locked bills with the full entity type, so fields outside the prepared set
        // are available.
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load(requestIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // Groups bills by sourcetype. Example: two bills with source A and one with source B give
        // a map of size 2, and the check below throws.
        Map<String/* 源单类型 */, List<DynamicObject>> result = new HashMap<>(0);
        for (DynamicObject payBill : payBillArr) {
            String sourceType = payBill.getString("sourcetype");
            List<DynamicObject> tList;
            if (result.get(sourceType) == null) {
                tList = new ArrayList<>();
            } else {
                tList = result.get(sourceType);
            }
            tList.add(payBill);
            result.put(sourceType, tList);
        }
        if (result.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("请选择相同源单类型的数据进行变更确认。", "PayInfoChgCrossBillSignPlugin_3", "fi-cas-formplugin", new Object[0]));
        }

        // 源单类型
        String oneSourceType = null;
        // 变更单列表
        List<DynamicObject> oneDynamicObjList = null;
        // The map holds at most one entry here, so the loop picks that group. If no bills were
        // loaded, both values stay null when passed to the executor.
        Iterator<Map.Entry<String, List<DynamicObject>>> it = result.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = it.next();
            oneSourceType = next.getKey();
            oneDynamicObjList = next.getValue();
        }
        return execute(new PayChgReviewExecutor(oneDynamicObjList, oneSourceType));
    }

    /**
     * 补签执行器
     *
     * @param executor 补签执行器
     * @return 是否需要补签
     */
    private Boolean execute(ISignExecutor executor) {
        // A local that shadows the field; only the returned value reaches the field through the
        // caller.
        boolean needSign = false;
        try {
            /** 准备补签数据 */
            List<Object> waitSignBillIdList = executor.prepareSignData();
            // 补签数据为空则无需补签
            if (waitSignBillIdList.isEmpty()) {
                needSign = false;
                logger.info(executor.getErrorMessage());
                return needSign;
            }
            logger.info("prepareSignData执行成功，waitSignBillIdList: {}", waitSignBillIdList);

            // The sign operation runs with a fresh default OperateOption, not this operation's
            // options.
            OperationResult signResult = executor.doSignOperation(waitSignBillIdList, OperateOption.create());
            // The success callback runs only when the result succeeds and reports at least one
            // succeeded pk; a failed result gives needSign true and logs the decoded errors.
            if (signResult.isSuccess()) {
                List<Object> successPkIds = signResult.getSuccessPkIds();
                if (successPkIds != null && !successPkIds.isEmpty()) {
                    executor.doSignOperateSuccess(successPkIds);
                    logger.info("doSignOperateSuccess执行成功。successPkIds: {}", successPkIds);
                }
            } else {
                needSign = true;
                logger.info(OperateServiceHelper.decodeErrorMsg(signResult));
            }

        } catch (Exception e) {
            logger.error("自动确认异常。", e);
            // Lets the executor react to the failure before the exception goes back up to
            // afterExecuteOperationTransaction.
            executor.doSignOperateFailed(e);
            throw e;
        } finally {
            // Runs on every path, including the early return and the exception, so any executor
            // message always reaches errMsgList.
            String errMsg = executor.getErrorMessage();
            if (EmptyUtil.isNotEmpty(errMsg)) {
                errMsgList.add(errMsg);
            }
        }
        return needSign;
    }


    /**
     * Joins the messages, each followed by a newline; for ["a", "b"] the result is "a\nb\n", and
     * with no messages it returns null, not an empty string.
     */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();

        for (String errMsg : errMsgList) {
            sb.append(errMsg).append('\n');
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
