package pe.telteza.visanet.manager;

/**
 * Listener for MPOSConnection.serviceChangePassKey: a true response is a changed passkey; a false
 * one or a service error is reported as an MPOSError with its message.
 */
public abstract class MPOSChangePasswordResponse implements MPOSConnection.ServiceManagerListener {

    public abstract void onChangePassSuccess();

    public abstract void onChangePassError(MPOSError mposError);

    @Override
    public void onServiceResponse(Object object) {
        // Only Boolean.TRUE counts; null or any other object is reported as a wrong current
        // password.
        if (Boolean.TRUE.equals(object)) {
            onChangePassSuccess();
        } else {
            onChangePassError(new MPOSError("La contrase\u00f1a actual es incorrecta"));
        }
    }

    @Override
    public void onServiceError(String message) {
        onChangePassError(new MPOSError(message));
    }
}
