/*
 * Base activity for the payment screens. It shows as a floating dialog that outside touches don't
 * close, keeps the current transaction and response across state saves, and turns each outcome
 * into a result Intent before finishing. Subclasses call the onTransaction and onPinpad hooks.
 * validatePinpad launches LinkTerminalActivity, and onActivityResult maps that screen's result
 * code to onPinpadReady or onPinpadFailed. onCardRemoved forwards the event to the fragment shown
 * in fragment_container.
 */
package pe.telteza.visanet.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ValidationCardFragment;
import pe.telteza.visanet.events.linkTerminal.LinkTerminalActivity;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;

public abstract class MPOSParentActivity extends FragmentActivity {

    /**
     * Public so subclasses can set them. Both are saved as Serializable, and both may be null, for
     * example right after validatePinpad clears them.
     */
    public MPOSTransaction mposTransaction;
    public MPOSResponseBean mposResponseBean;

    /**
     * Stores these fields on the usual save path, for onRestoreInstanceState to read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(Constants.PARAM_MPOS_TRANSACTION, mposTransaction);
        outState.putSerializable(Constants.PARAM_MPOS_RESPONSE, mposResponseBean);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields null, which then replaces whatever the field held before the
        // restore.
        mposTransaction = (MPOSTransaction) savedInstanceState.get(Constants.PARAM_MPOS_TRANSACTION);
        mposResponseBean = (MPOSResponseBean) savedInstanceState.get(Constants.PARAM_MPOS_RESPONSE);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and again in onConfigurationChanged, so the floating-dialog
        // setup is reapplied whenever the configuration changes.
        MPOSHelper.makeFloatingDialog(this);
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
    }

    protected void log(final String message) {
        if (MPOSSessionObject.IS_LOG_ENABLED) {
            Log.d("VisaNet", message);
        }
    }

    /**
     * Sends a null message to the shared pinpad manager, and does nothing when getInstance returns
     * null.
     */
    protected void refreshPinpad() {
        MPOSPinpadManager mposPinpadManager = MPOSPinpadManager.getInstance();

        if (mposPinpadManager != null) {
            mposPinpadManager.showPinpadMessage(null);
        }
    }

    /**
     * This method can be overridden by another activity to add tasks when transaction is cancelled
     */
    public void onTransactionCancel() {
        refreshPinpad();
        Intent instruction = new Intent();
        MPOSError error = new MPOSError();
        error.setErrorCode(Constants.CODE_MPOS_MESSAGE_CANCEL);
        instruction.putExtra(Constants.PARAM_ERROR, error);
        setResult(Activity.RESULT_CANCELED, instruction);
        finish();
    }

    /**
     * This method can be overridden by another activity to add tasks when transaction is successful
     */
    public void onTransactionSuccessful() {
        Intent instruction = new Intent();
        // processData is cleared before the bean goes into the Intent, so the caller never
        // receives it. This throws NullPointerException if mposResponseBean was never set.
        mposResponseBean.setProcessData(null);
        instruction.putExtra(Constants.PARAM_MPOS_RESPONSE, mposResponseBean);
        setResult(Constants.RESULT_CODE_OK, instruction);
        finish();
        // finish only schedules the close, so the refresh still runs after it.
        refreshPinpad();
    }

    /**
     * This method can be overridden by another activity to add tasks when transaction have an error
     */
    public void onTransactionError(final int errorCode) {
        // Unlike onTransactionCancel, this path leaves the pinpad display untouched.
        log("onTransactionError : " + errorCode);
        Intent instruction = new Intent();
        MPOSError error = new MPOSError();
        error.setErrorCode(errorCode);
        instruction.putExtra(Constants.PARAM_ERROR, error);
        setResult(Constants.RESULT_CODE_ERROR, instruction);
        finish();
    }

    /*
     * Code Segment for Pinpad
     */

    /**
     * This method can be overridden by another activity to add tasks when pinpad validation is successful
     */
    protected void onPinpadReady() {
        log("pinpad Ready");
    }

    /**
     * This method can be overridden by another activity to add tasks when pinpad validation is failed
     */
    protected void onPinpadFailed(final MPOSError error) {
        // The error is passed through as given, including a null from a missing extra.
        Intent instruction = new Intent();
        instruction.putExtra(Constants.PARAM_ERROR, error);
        setResult(Constants.RESULT_CODE_ERROR, instruction);
        finish();
    }

    /**
     * Calls LinkTerminalActivity to validate pinpad
     * Need to validate on activity result
     */
    public void validatePinpad() {
        // Cleared so that no earlier transaction or response is saved or returned while the pinpad
        // link is in progress.
        mposTransaction = null;
        mposResponseBean = null;
        Intent instruction = new Intent(this, LinkTerminalActivity.class);

        // The reply comes back through onActivityResult under MPOS_EVENT_PAIRING.
        startActivityForResult(instruction, Constants.MPOS_EVENT_PAIRING);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("ON ACTIVITY RESULT parent :requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);

        // Any other request code, and any result code other than the three handled here, is
        // ignored at this level.
        if (requestCode == Constants.MPOS_EVENT_PAIRING) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                onPinpadReady();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                MPOSError error = new MPOSError();
                error.setErrorCode(Constants.CODE_MPOS_MESSAGE_CANCEL);
                onPinpadFailed(error);
            } else if (resultCode == Constants.RESULT_CODE_ERROR) {
                // On the error code, the MPOSError is read from the returned Intent's PARAM_ERROR
                // extra, so a null data Intent would throw here.
                onPinpadFailed((MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MPOSHelper.makeFloatingDialog(this);
        super.onConfigurationChanged(newConfig);
    }

    public void onCardRemoved() {
        // Looks up the fragment currently in fragment_container. addValidationCardFragment runs
        // only when that fragment implements ValidateCardListener, and a null lookup skips it.
        MPOSParentFragment fragment = (MPOSParentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        if (fragment instanceof ValidationCardFragment.ValidateCardListener) {
            fragment.addValidationCardFragment();
        }
    }
}
