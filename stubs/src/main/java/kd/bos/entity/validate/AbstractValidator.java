// Stand-in for the host platform's operation validator: checks the records and records errors against them.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the host before validate. */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[]{dataEntity, message});
    }

    /** The errors found, each {ExtendedDataEntity, message}. */
    public List<Object[]> getErrors() {
        return errors;
    }
}
