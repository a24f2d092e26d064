/*
 * Collects an email address and asks the service to send the voucher of the transaction held in
 * the host activity's mposResponseBean. The field is prefilled from that bean, so the bean must be
 * set before this fragment is created. The next button validates the address, hides the keyboard
 * and sends. A completed send, successful or not, asks the activity to unwind its back stack,
 * while a service error leaves the screen open for another attempt.
 */
package pe.telteza.visanet.events.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment para ingresar el correo electrónico
 * al que se envía el voucher de una transacción.
 */
public class HistoryEmailFragment extends MPOSParentFragment {

    EditText emailEditText;
    TextView titleView;

    public static HistoryEmailFragment newInstance() {
        return new HistoryEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visanet_authorization_email, container, false);
        createLoadingLayout(rootView);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        emailEditText = (EditText) rootView.findViewById(R.id.etEmail);
        (rootView.findViewById(R.id.tvNext)).setOnClickListener(nextClickListener);
        titleView.setText("Correo electrónico");
        String voucherEmail = getHistoryActivity().mposResponseBean.getVoucherEmail();
        // Only a non-empty stored email is copied in, and the cursor is placed after its last
        // character.
        if (voucherEmail != null && voucherEmail.length() > 0 ) {
            emailEditText.setText(voucherEmail);
            emailEditText.setSelection(emailEditText.getText().length());
        }
        return rootView;
    }

    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            String validationError = validateEmail();
            if (validationError != null) {
                // An invalid address only shows the message; nothing is sent.
                MPOSHelper.showAlertDialog(getCurrentActivity(), validationError);
            } else {
                MPOSHelper.hideKeyboard(emailEditText, getCurrentActivity());
                sendVoucher();
            }
        }
    };

    final void sendVoucher() {
        // The loading layout stays up until one of the callbacks below dismisses it.
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
        MPOSConnection.serviceSendVoucherByUUID(emailEditText.getText().toString(),
                getHistoryActivity().mposResponseBean.getTransactionUUID(), new MPOSConnection.ServiceManagerListener() {
                    public void onVoucherSent(Boolean response) {
                        dismissLoadingLayout();
                        String message = "Voucher enviado correctamente";
                        // A false response still ends the flow, only with a failure message.
                        if (!response) {
                            message = "No se pudo enviar el Voucher, intente nuevamente";
                        }
                        MPOSHelper.showAlertDialog(getCurrentActivity(), message);
                        // Called for both outcomes, so the email screen is popped whether or not
                        // the send worked.
                        getHistoryActivity().onSendEmailFinish();
                    }
                    @Override
                    public void onServiceError(String errorMessage) {
                        dismissLoadingLayout();
                        MPOSHelper.showAlertDialog(getCurrentActivity(), errorMessage);
                    }

                    @Override
                    public void onServiceResponse(Object object) {
                        // The service result is expected to be a Boolean.
                        onVoucherSent((Boolean) object);
                    }

                });
    }

    final String validateEmail() {
        String email = emailEditText.getText().toString();
        String validationError = null;
        // An empty field yields no error and is sent as an empty address; only non-empty text goes
        // through the email check.
        if (email.length() > 0 ) {
            if (!MPOSHelper.isValidEmail(email)) {
                validationError = "Debe ingresar un email válido";
            }
        }
        return validationError;
    }

}
