/*
 * Handles login once the pinpad is confirmed. onCreate calls validatePinpad, and the overridden
 * onPinpadReady or onPinpadFailed continues the flow. A remembered login is reused when the saved
 * login time is within 24 hours of the merchant's current server time; otherwise LoginFragment is
 * shown. Success ends with RESULT_CODE_OK. A pinpad failure offers a retry or ends with an error.
 * Back works only from the update-password screen.
 */
package pe.telteza.visanet.events.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.view.MPOSParentActivity;
import pe.telteza.visanet.view.MPOSParentFragment;

public class LoginActivity extends MPOSParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_visanet_login);
        super.onCreate(savedInstanceState);

        validatePinpad();
    }

    @Override
    protected void onPinpadReady() {
        super.onPinpadReady();

        // This flag is the remember-me choice that LoginFragment saves after a successful login.
        if (MPOSHelper.getCheckLogin(this)) {
            Date loginDate = new Date();
            loginDate.setTime(MPOSHelper.getDateLogin(this));
            // The merchant is read from the session, which holds it at this point for the
            // remembered-login check.
            Date currentTimeResponse = MPOSSessionObject.getInstance().getMposMerchant()
                    .getCurrentTimeResponse();
            if (loginDate != null && currentTimeResponse != null) {
                // For example, a login at 08:00 and a server time of 07:00 the next day gives 23
                // hours, so the login is reused. A server time of 09:00 the next day gives 25
                // hours, which shows the expiry alert and the login form. A difference of exactly
                // 24 still counts as valid.
                long diff = MPOSHelper.getDateDiff(loginDate, currentTimeResponse, TimeUnit.HOURS);
                if (diff <= 24) {
                    onLoginSuccessfull();
                    return;
                } else {
                    MPOSHelper.showAlertDialog(LoginActivity.this, "Tiempo de sesión expirado");
                    showLoginFragment();
                    return;
                }
            }
        }
        // This is reached when remember-me is off or the server time is null.
        showLoginFragment();
    }

    private void showLoginFragment() {
        MPOSParentFragment parentFragment = LoginFragment.newInstance();
        MPOSHelper.replaceFragmentToBackStack(this, parentFragment);
    }

    @Override
    protected void onPinpadFailed(final MPOSError mPOSError) {
        // The dialog cannot be dismissed, so one of the buttons must be pressed. OK returns the
        // pinpad error under PARAM_ERROR with RESULT_CODE_ERROR. "Reintentar" runs validatePinpad
        // again, which leads back to onPinpadReady or onPinpadFailed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getText(R.string.app_library_name));
        alertDialogBuilder.setMessage("Encienda el Pinpad o revise la comunicación")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent();
                                intent.putExtra(Constants.PARAM_ERROR, mPOSError);
                                setResult(Constants.RESULT_CODE_ERROR, intent);
                                finish();
                            }
                        })
                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        validatePinpad();
                    }
                });
        AlertDialog alert = alertDialogBuilder.show();
    }

    /**
     * Called by LoginFragment after a fresh login, and directly from onPinpadReady for a
     * remembered session.
     */
    public void onLoginSuccessfull() {
        setResult(Constants.RESULT_CODE_OK, new Intent());
        finish();
    }

    public void onChangePasswordComplete() {
        // The update-password fragment is popped first. Pending transactions are then executed so
        // that findFragmentById sees the login fragment underneath, whose password field is
        // cleared.
        MPOSHelper.removeFragmentFromBackStack(this);
        getSupportFragmentManager().executePendingTransactions();
        MPOSParentFragment loginFragment = (MPOSParentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (loginFragment instanceof LoginFragment) {
            ((LoginFragment) loginFragment).clearLogin();
        }
    }

    @Override
    public void onBackPressed() {
        MPOSParentFragment mposParentFragment = (MPOSParentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (mposParentFragment == null || mposParentFragment.isLoadingVisible()) {

        } else if (mposParentFragment instanceof LoginUpdatePasswordFragment) {
            super.onBackPressed();
        }
    }
}
