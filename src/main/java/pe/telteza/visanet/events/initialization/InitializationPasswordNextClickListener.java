/*
 * Handles the password screen's next tap. It shows the first validation error, or if there is none
 * it shows the loading layout and sends the security code and password together with the session's
 * pinpad data. The reply goes to InitializationPasswordNextServiceListener, which gets this
 * listener and reaches the fragment through it.
 */
package pe.telteza.visanet.events.initialization;

import android.view.View;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;

/**
 * InitializationPasswordNextClickListener performs a Service Call to the backEnd to register the credentials
 *
 */
class InitializationPasswordNextClickListener extends OnSingleClickListener {
    /**
     * Read by InitializationPasswordNextServiceListener to dismiss loading and navigate.
     */
    final InitializationPasswordFragment fragment;

    InitializationPasswordNextClickListener(InitializationPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSingleClick(View view) {
        String errorMessage = fragment.validate();

        if (errorMessage != null) {
            // Nothing is sent when validation fails; the user stays on the form.
            MPOSHelper.showAlertDialog(fragment.getActivity(), errorMessage);
        } else {
            // Loading is shown before the call; the service listener hides it on both response and
            // error.
            fragment.showLoadingLayout(fragment.getCurrentActivity().getString(R.string.msg_dialog_loading));
            MPOSSessionObject.getInstance().getMposPinpadData().getSerial();

            // Only password1Input is sent; password2Input served only the match check in validate.
            MPOSConnection.serviceRegisterPassword(
                    MPOSSessionObject.getInstance().getMposPinpadData(),
                    fragment.securityCodeInput.getText().toString(),
                    fragment.password1Input.getText().toString(),
                    new InitializationPasswordNextServiceListener(this)
            );
        }
    }
}
