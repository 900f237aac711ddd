/*
 * Stand-in for the host platform: the validation results of an operation, one per validator that
 * gave messages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        results.add(result);
    }

    /** The results that hold messages; a blank key gives all of them, else those of that validator. */
    public List<ValidateResult> getValidateErrors(String validatorKey) {
        List<ValidateResult> found = new ArrayList<>();
        for (ValidateResult result : results) {
            if (validatorKey == null || validatorKey.isEmpty() || validatorKey.equals(result.getValidatorKey())) {
                found.add(result);
            }
        }
        return found;
    }

    public List<ValidateResult> getValidateErrors() {
        return getValidateErrors("");
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : results) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return results.stream().allMatch(ValidateResult::isSuccess);
    }
}
