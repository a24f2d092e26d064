/*
 * Handles the reply to the merchant registration call. A true response moves the flow to the
 * password screen. A false response or a service error keeps the user on the register form with an
 * alert. Every path dismisses the loading layout first.
 */
package pe.telteza.visanet.events.initialization;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;

/**
 * InitializationRegisterServiceListener Listener to handle service response for the register
 *
 */
class InitializationRegisterServiceListener implements MPOSConnection.ServiceManagerListener {
    final InitializationRegisterNextClickListener listener;

    InitializationRegisterServiceListener(InitializationRegisterNextClickListener listener) {
        this.listener = listener;
    }

    public void handleResult(Boolean result) {
        listener.fragment.dismissLoadingLayout();

        // True replaces the register screen with a fresh password screen. False shows the
        // msg_dialog_error_incorrect text and the form stays editable.
        if (result) {
            InitializationPasswordFragment fragment = InitializationPasswordFragment.newInstance();
            MPOSHelper.replaceFragmentToBackStack(listener.fragment.getCurrentActivity(), fragment);
        } else {
            MPOSHelper.showAlertDialog(listener.fragment.getCurrentActivity(), listener.fragment.getString(R.string.msg_dialog_error_incorrect));
        }
    }

    @Override
    public void onServiceError(String errorMessage) {
        listener.fragment.dismissLoadingLayout();
        // The service's own message is shown, and the user can correct the fields and tap again.
        MPOSHelper.showAlertDialog(listener.fragment.getCurrentActivity(), errorMessage);
    }

    @Override
    public void onServiceResponse(Object result) {
        // Casts directly to Boolean, so a response of another type throws ClassCastException.
        handleResult((Boolean) result);
    }
}
