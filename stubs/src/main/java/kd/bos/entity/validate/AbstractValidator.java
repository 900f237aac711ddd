/*
 * Stand-in for the host platform: the base of a validator. The operation hands it the bills
 * (dataEntities), the entity, the operation key and the options, then calls validate(); each
 * message goes into this validator's ValidateResult against its bill, and a bill with an Error or
 * FatalError message (getFalseDataEntities) is kept out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateResult validateResult = new ValidateResult();
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    public abstract void validate();

    public void initializeConfiguration() {
    }

    /** The fields the validator reads; the stand-in loads whole bills, so this only informs. */
    public Set<String> preparePropertys() {
        return new LinkedHashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidateContext getValidateContext() {
        return new ValidateContext(entityKey, operateKey);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, dataEntity == null ? null : dataEntity.getBillPkId(), title);
        info.setMessage(message);
        validateResult.addErrorInfo(info);
        if (dataEntity != null && level.blocks() && !falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, operationName, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** Reports an exception raised while checking the bill as a message of the given level. */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel level) {
        addMessage(dataEntity, e.getMessage(), level);
    }

    /** The bills this validator stopped (Error or FatalError messages). */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }
}
