/*
 * Provides the login form. The DNI and password are checked locally, then sent to the login
 * service. The answer either opens LoginUpdatePasswordFragment with the entered credentials, or
 * stores the merchant, the remember-me flag and the server time before telling LoginActivity that
 * login succeeded. The forgot-password link sends the DNI to the reset service. Both requests show
 * the loading overlay until their callback dismisses it, and service errors appear as alerts.
 */
package pe.telteza.visanet.events.login;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class LoginFragment extends MPOSParentFragment {

    TextView forgetPasswordText;
    EditText dniInput;
    EditText passwordInput;
    CheckBox checkLogin;

    /**
     * Only an empty DNI is rejected here; the stricter validateDNI check applies only to login.
     */
    OnSingleClickListener forgetPasswordListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            String dni = dniInput.getText().toString();

            if (dni == null || dni.length() <= 0) {
                MPOSHelper.showAlertDialog(getCurrentActivity(), "Debe ingresar su DNI");
                return;
            }
            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
            MPOSConnection.ServiceManagerListener serviceManagerListener = new MPOSConnection.ServiceManagerListener() {
                // The returned flag is not inspected, so the same notice appears for any
                // successful response.
                public void onResetPasswordSent(Boolean resetPassKey) {
                    dismissLoadingLayout();
                    MPOSHelper.showAlertDialog(getCurrentActivity(), "En breve recibirá un correo para generar una nueva contraseña");
                }

                @Override
                public void onServiceError(String message) {
                    dismissLoadingLayout();
                    MPOSHelper.showAlertDialog(getCurrentActivity(), message);
                }

                @Override
                public void onServiceResponse(Object response) {
                    onResetPasswordSent((Boolean) response);
                }
            };

            MPOSConnection.serviceResetPassKey(dni, serviceManagerListener);
        }
    };

    OnSingleClickListener nextListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {
            // validateInput returns the first failing message, or null when both fields pass.
            String message = validateInput();
            if (message != null) {
                MPOSHelper.showAlertDialog(getCurrentActivity(), message);
                return;
            }

            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
            // These are final so the callback can hand the same credentials to the password-change
            // screen.
            final String dni = dniInput.getText().toString();
            final String password = passwordInput.getText().toString();

            MPOSConnection.ServiceManagerListener serviceManagerListener = new MPOSConnection.ServiceManagerListener() {

                public void onLoginResponse(LoginEntity entity) {
                    dismissLoadingLayout();
                    MPOSHelper.hideKeyboard(dniInput, getCurrentActivity());
                    MPOSHelper.hideKeyboard(passwordInput, getCurrentActivity());
                    if (entity.isResetPassKey()) {
                        // The session merchant is cleared before the password change, so none is
                        // held until a later successful login.
                        MPOSSessionObject.getInstance().setMposMerchant(null);
                        LoginUpdatePasswordFragment loginUpdatePasswordFragment = LoginUpdatePasswordFragment.newInstance(dni, password);
                        MPOSHelper.addFragmentToBackStack(getCurrentActivity(), loginUpdatePasswordFragment);
                    } else {
                        MPOSMerchant mPOSMerchant = entity.getMposMerchant();
                        MPOSSessionObject.getInstance().setMposMerchant(mPOSMerchant);
                        // LoginActivity.onPinpadReady reads the remember-me flag and this server
                        // time on the next start to decide whether the form can be skipped within
                        // 24 hours.
                        MPOSHelper.saveCheckLogin(checkLogin.isChecked(), getCurrentActivity());
                        MPOSHelper.saveDateLogin(mPOSMerchant.getCurrentTimeResponse(), getCurrentActivity());
                        getLoginActivity().onLoginSuccessfull();
                    }
                }

                @Override
                public void onServiceError(String message) {
                    dismissLoadingLayout();
                    MPOSHelper.showAlertDialog(getCurrentActivity(), message);
                }

                @Override
                public void onServiceResponse(Object response) {
                    onLoginResponse((LoginEntity) response);
                }
            };

            MPOSConnection.serviceLogin(dni, password, serviceManagerListener);
        }
    };

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_visanet_login, container, false);
        createLoadingLayout(v);
        // Attaching the listener before the fields are assigned is fine, because a click can only
        // arrive after onCreateView returns.
        v.findViewById(R.id.tvNext).setOnClickListener(nextListener);

        checkLogin = v.findViewById(R.id.checkButton);
        forgetPasswordText = v.findViewById(R.id.tvForgetPassword);
        dniInput = v.findViewById(R.id.etDNI);
        passwordInput = v.findViewById(R.id.etPassword);



        setupForgetPassword();
        return v;
    }

    private void setupForgetPassword() {
        // The underline flag is OR-ed in so the existing paint flags are kept.
        forgetPasswordText.setPaintFlags(forgetPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.setText(forgetPasswordText.getText().toString());
        forgetPasswordText.setOnClickListener(forgetPasswordListener);
    }

    /**
     * Only a password shorter than 6 characters is rejected. For example, "abc12" (5) fails and
     * "abc123" (6) passes, provided the DNI already passed validateDNI.
     */
    final String validateInput() {
        boolean validDNI = MPOSHelper.validateDNI(dniInput.getText().toString());
        if (!validDNI) {
            return "Debe ingresar un número de documento válido";
        }

        int pass = passwordInput.getText().toString().length();
        if (pass < 6) {
            return "La contraseña debe contener mínimo 6 y máximo 8 caracteres";
        }

        return null;
    }

    /**
     * Called from LoginActivity.onChangePasswordComplete. The DNI is kept, so the user only
     * re-enters the new password.
     */
    public void clearLogin(){
        passwordInput.setText("");
    }
}
