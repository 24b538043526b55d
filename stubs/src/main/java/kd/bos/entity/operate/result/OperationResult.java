// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The messages that failed the operation. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        success = false;
        message = String.join("\n", errors);
    }
}
