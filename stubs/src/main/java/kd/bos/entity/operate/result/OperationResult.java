/*
 * Stand-in for the host platform: the outcome of an operation: success, the pks of the bills that
 * went through, the validation results and every message (validation and error infos), in the
 * order they came.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements IOperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private boolean successPkIdsSet;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<IOperateInfo> allInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
        this.successPkIdsSet = true;
    }

    /** Stand-in internal: whether a plug-in set the success pks itself. */
    public boolean isSuccessPkIdsSet() {
        return successPkIdsSet;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> errorInfos) {
        allInfo.removeAll(allErrorInfo);
        allErrorInfo = errorInfos == null ? new ArrayList<>() : errorInfos;
        allInfo.addAll(allErrorInfo);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        allInfo.add(info);
    }

    /** Every message of the operation, validation messages and error infos; a live list. */
    @Override
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Stand-in internal: records a validation message (the validator's result holds it too). */
    public void addValidateInfo(OperateErrorInfo info) {
        allInfo.add(info);
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("success: ").append(success).append('\n');
        text.append("success pks: ").append(successPkIds).append('\n');
        if (message != null && !message.isEmpty()) {
            text.append("message: ").append(message).append('\n');
        }
        for (IOperateInfo info : allInfo) {
            text.append(info).append('\n');
        }
        return text.toString();
    }
}
