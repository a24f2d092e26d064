/*
 * Holds the answer of the login service as read by LoginFragment: when resetPassKey is true the
 * user must set a new password, otherwise mposMerchant becomes the session merchant.
 */
package pe.telteza.visanet.events.login;

import java.io.Serializable;

import pe.telteza.visanet.manager.MPOSMerchant;

public class LoginEntity implements Serializable{

    MPOSMerchant mposMerchant;
    /**
     * When true, the merchant is not used, and the password-change screen opens.
     */
    boolean resetPassKey;
    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isResetPassKey() {
        return resetPassKey;
    }

    public void setResetPassKey(boolean resetPassKey) {
        this.resetPassKey = resetPassKey;
    }

    public MPOSMerchant getMposMerchant() {
        return mposMerchant;
    }

    public void setMposMerchant(MPOSMerchant mposMerchant) {
        this.mposMerchant = mposMerchant;
    }
}
