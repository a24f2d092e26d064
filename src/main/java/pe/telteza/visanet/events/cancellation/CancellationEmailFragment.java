/*
 * Collects an optional email for the cancellation voucher and hands it to CancellationActivity.
 * The field is prefilled from the email already on the activity's response bean. The button's
 * action is chosen once, when the view is built. If the session requires a voucher, an empty or
 * valid email leads to the voucher screen. Otherwise the flow just finishes and the field is
 * ignored.
 */
package pe.telteza.visanet.events.cancellation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment to handle the email of a cancelled transaction
 */
public class CancellationEmailFragment extends MPOSParentFragment {

    TextView nextButton;
    EditText emailField;

    public static CancellationEmailFragment newInstance() {
        return new CancellationEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_authorization_email, container, false);
        nextButton = view.findViewById(R.id.tvNext);
        emailField = view.findViewById(R.id.etEmail);
        setupEmailInput();
        return view;
    }

    /**
     * An empty field passes and is sent on as an empty string. Only a nonempty, invalid address
     * stops here with an alert.
     */
    OnSingleClickListener voucherListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            MPOSHelper.hideKeyboard(emailField, getCurrentActivity());
            String emailError = getEmailError();
            if (emailError == null) {
                getCancellationActivity().showFinishCancellationWithVoucherDialog(emailField.getText().toString());
            } else {
                MPOSHelper.showAlertDialog(getCurrentActivity(), emailError);
            }
        }
    };

    OnSingleClickListener noVoucherListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
             getCancellationActivity().showFinishCancellationDialog();
        }
    };

    /**
     * Returns null for an empty field or a valid address, and otherwise returns the alert text.
     * For example, "abc" fails the email check and gets the message.
     */
    final String getEmailError() {
        String email = emailField.getText().toString();
        if (email.length() > 0 && !MPOSHelper.isValidEmail(emailField.getText().toString()))
            return "Debe ingresar un email válido";
        return null;
    }

    private void setupEmailInput() {
        String voucherEmail = getCancellationActivity().mposResponseBean.getVoucherEmail();
        if (voucherEmail != null && voucherEmail.length() > 0) {
            emailField.setText(voucherEmail);
            // Puts the cursor after the prefilled text.
            emailField.setSelection(emailField.getText().length());
        }
        // The session setting is read only when the view is created, so a later change does not
        // switch the listener.
        if (MPOSSessionObject.isVoucherRequired()) {
            nextButton.setOnClickListener(voucherListener);
        } else {
            nextButton.setOnClickListener(noVoucherListener);
        }
    }
}
