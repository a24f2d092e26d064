/*
 * Collects a new password twice, checks it locally, then sends it to
 * MPOSConnection.serviceChangePassKey with the dni and pass key given at creation. The click
 * listener drives the flow: a validation message stops it with an alert. Otherwise a loading
 * layout shows until one of the two callbacks hides it, and success hands control back to the
 * login activity.
 */
package pe.telteza.visanet.events.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSChangePasswordResponse;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class LoginUpdatePasswordFragment extends MPOSParentFragment {

    /**
     * Bound in onCreateView and read by the listener and validateNewPassword, so both depend on
     * the view having been created first.
     */
    EditText newPasswordField, confirmPasswordField;
    String dni, passKey;

    /**
     * dni and passKey are set as fields, not arguments; the fragment is retained, so a rotation
     * keeps them.
     */
    public static LoginUpdatePasswordFragment newInstance(String dni, String passKey) {
        LoginUpdatePasswordFragment fragment = new LoginUpdatePasswordFragment();
        fragment.setRetainInstance(true);
        fragment.dni = dni;
        fragment.passKey = passKey;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_login_update_password, container, false);
        createLoadingLayout(view);

        // The listener is a field initialized when the fragment is constructed, so it already
        // exists when it is attached here.
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);
        newPasswordField = (EditText)view.findViewById(R.id.etPassword1);
        confirmPasswordField = (EditText)view.findViewById(R.id.etPassword2);

        return view;
    }

    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            String error = validateNewPassword();
            if (error != null) {
                // mostrar mensaje de error
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
                return;
            }

            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));

            // Only the first field's text is sent, since validation has already required the
            // confirmation to match it; the arguments go in the order new password, passKey, dni.
            MPOSConnection.serviceChangePassKey(newPasswordField.getText().toString(), passKey, dni, new MPOSChangePasswordResponse() {
                @Override
                public void onChangePassSuccess() {
                    // Hide Layout
                    dismissLoadingLayout();

                    // Notify change password complete
                    getLoginActivity().onChangePasswordComplete();
                }

                @Override
                public void onChangePassError(MPOSError mposError) {
                    // Hide layout
                    dismissLoadingLayout();

                    // Show error to user
                    MPOSHelper.showAlertDialog(getCurrentActivity(), mposError);
                }
            });
        }
    };

    /**
     * Returns the message of the first rule that fails, or null when all pass, checking content,
     * then length, then match. For example, "abc12" that passes isValidPassword still fails on
     * length, and "abc123" confirmed as "abc124" gets the mismatch message.
     */
    final String validateNewPassword() {
        String error = null;
        String pass1 = newPasswordField.getText().toString();
        String pass2 = confirmPasswordField.getText().toString();

        if (pass1 != null && !MPOSHelper.isValidPassword(pass1)) {
            error = "La contrase\u00f1a debe contener letras y n\u00fameros";
        } else if (pass1.length() < 6 || pass1.length() > 8) {
            error = "La contrase\u00f1a debe contener m\u00ednimo 6 y m\u00e1ximo 8 caracteres";
        } else if (!pass1.equals(pass2.toString())) {
            error = "Las contrase\u00f1as no coinciden";
        }

        return error;
    }
}
