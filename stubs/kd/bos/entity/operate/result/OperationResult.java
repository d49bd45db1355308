// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean cancelWriteLog;

    private boolean success = true;

    private String message;

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
