/*
 * Handles the register screen's next tap. It shows the first validation error, or it shows loading
 * and sends the merchant code and document number with the session's pinpad data. The reply goes
 * to InitializationRegisterServiceListener, which reaches the fragment through this listener.
 */
package pe.telteza.visanet.events.initialization;

import android.view.View;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;

/**
 * InitializationRegisterNextClickListener performs register service call for the Merchant
 *
 */
class InitializationRegisterNextClickListener extends OnSingleClickListener {
    final InitializationRegisterFragment fragment;

    InitializationRegisterNextClickListener(InitializationRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSingleClick(View view) {
        String errorMessage = fragment.validate();

        if (errorMessage != null) {
            // With a validation error no call is made.
            MPOSHelper.showAlertDialog(fragment.getActivity(), errorMessage);
        } else {
            // Loading stays until InitializationRegisterServiceListener dismisses it.
            fragment.showLoadingLayout(fragment.getCurrentActivity().getString(R.string.msg_dialog_loading));
            // The typed serial is not sent; the backend gets the session's pinpad data instead.
            MPOSConnection.serviceRegisterMerchant(
                    MPOSSessionObject.getInstance().getMposPinpadData(),
                    fragment.merchantInput.getText().toString(),
                    fragment.dniInput.getText().toString(),
                    new InitializationRegisterServiceListener(this)
            );
        }
    }
}
