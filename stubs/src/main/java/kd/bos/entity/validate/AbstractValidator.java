// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/** An operation's validator: validate() checks the data entities and adds an error message per fault. */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> errorMessages = new ArrayList<>();
    private final List<ExtendedDataEntity> errorEntities = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
        errorEntities.add(dataEntity);
    }

    /** The messages added, in order; the operation drops the data entities they were added to. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /** The data entity of each message, in the same order. */
    public List<ExtendedDataEntity> getErrorEntities() {
        return errorEntities;
    }
}
