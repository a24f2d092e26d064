/*
 * Picks the first screen of the pinpad initialization flow and reports how the flow ended to
 * whoever started this activity. The caller's PARAM_IS_AWAITING_CONFIRMATION extra decides whether
 * the flow opens on the merchant register screen or skips ahead to the password screen. The
 * fragments end the flow later by calling onInitializationReady or onInitializationFailed. The
 * back key ends the flow as a cancel.
 */
package pe.telteza.visanet.events.initialization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.view.MPOSParentActivity;

/**
 * InitializationActivity wrap Registration views
 *
 */
public class InitializationActivity extends MPOSParentActivity {
    String statusMessage;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.setContentView(R.layout.activity_visanet_initialization);
        super.onCreate(bundle);
        // A recreated activity keeps the step that its fragment manager restored.
        if (bundle != null) {
            return;
        }
        // With no intent or no extra, the flag stays false, so the flow starts at merchant
        // registration.
        boolean isAwaitingConfirmation = false;
        if (super.getIntent() != null) {
            isAwaitingConfirmation = super.getIntent().getBooleanExtra(Constants.PARAM_IS_AWAITING_CONFIRMATION, false);
        }

        if (isAwaitingConfirmation) {
            MPOSHelper.replaceFragmentToBackStack(this, InitializationPasswordFragment.newInstance());
        } else {
            MPOSHelper.replaceFragmentToBackStack(this, InitializationRegisterFragment.newInstance());
        }
    }

    /**
     * Reached from the result screen after a successful initialization; sends RESULT_CODE_OK with
     * no data.
     */
    public void onInitializationReady() {
        super.setResult(Constants.RESULT_CODE_OK);
        super.finish();
    }

    /**
     * Sends RESULT_CODE_ERROR with an MPOSError carrying CODE_MPOS_MESSAGE_NO_INITIALIZED under
     * PARAM_ERROR, so the caller can read why the flow ended.
     */
    public void onInitializationFailed() {
        Intent intent = new Intent();
        MPOSError error = new MPOSError();
        error.setErrorCode(Constants.CODE_MPOS_MESSAGE_NO_INITIALIZED);
        intent.putExtra(Constants.PARAM_ERROR, error);
        super.setResult(Constants.RESULT_CODE_ERROR, intent);
        super.finish();
    }

    /**
     * Back never steps between fragments: it skips super.onBackPressed and always ends the whole
     * flow with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.setResult(Activity.RESULT_CANCELED);
        super.finish();
    }
}
