package pe.telteza.visanet.manager;

import java.io.Serializable;

/**
 * Error handed back to the caller under "param_error": a code from Constants, whose message comes
 * from Constants.errorMap, or a message of its own.
 */
public class MPOSError implements Serializable {

    private int errorCode;
    private String message;

    public MPOSError() {
    }

    public MPOSError(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        // The message is replaced by whatever the map holds for this code, so one given to the
        // constructor is lost.
        this.message = (String) Constants.errorMap.get(errorCode);
    }

    public String getMessage() {
        return message;
    }
}
