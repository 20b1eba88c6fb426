/*
 * Stand-in of the host platform's validator base. The host gives it the operate key and the bills, calls
 * validate() and reads back the messages it added, each with its kind and bill.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<OperationResult.Message> validateMessages = new ArrayList<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    /** Host's part. */
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host's part. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** Host's part: the messages added by the last validate(). */
    public List<OperationResult.Message> getValidateMessages() {
        return validateMessages;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateMessages.add(new OperationResult.Message(OperationResult.ERROR, dataEntity.getDataEntity(), message));
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateMessages.add(new OperationResult.Message(OperationResult.WARNING, dataEntity.getDataEntity(), message));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        validateMessages.add(new OperationResult.Message(OperationResult.INFO, dataEntity.getDataEntity(), message));
    }
}
