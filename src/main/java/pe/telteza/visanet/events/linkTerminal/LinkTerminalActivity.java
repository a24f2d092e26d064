/*
 * Runs the pinpad-linking step. onCreate shows LinkTerminalFragment, which reports back through
 * onLinkTerminalComplete or onLinkTerminalError. The merchant status returned for the terminal
 * decides what happens next: the activity finishes with OK, launches InitializationActivity, or
 * finishes with an error. Results from InitializationActivity are passed on unchanged to this
 * activity's caller. Back presses are ignored, so the step ends only by setting a result.
 */
package pe.telteza.visanet.events.linkTerminal;

import android.content.Intent;
import android.os.Bundle;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.initialization.InitializationActivity;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.view.MPOSParentActivity;

public class LinkTerminalActivity extends MPOSParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set first so that the container the fragment is placed into exists
        // when the replace call below runs.
        setContentView(R.layout.activity_visanet_link_terminal);
        super.onCreate(savedInstanceState);
        MPOSHelper.replaceFragmentToBackStack(this, LinkTerminalFragment.newInstance());
    }

    /**
     * Statuses are compared without regard to case. A status other than the four listed leaves the
     * activity open with no result set.
     */
    public void onLinkTerminalComplete(MPOSMerchant mposMerchant) {
        String merchantStatus = mposMerchant.getStatus();

        if (merchantStatus.equalsIgnoreCase("INITIALIZED")) {
            // Only an initialized merchant is stored in the session before the OK result is
            // returned.
            MPOSSessionObject.getInstance().setMposMerchant(mposMerchant);
            setResult(Constants.RESULT_CODE_OK, new Intent());
            finish();
        } else if (merchantStatus.equalsIgnoreCase("NOT INITIALIZED")) {
            // The outcome comes back in onActivityResult under request code
            // MPOS_EVENT_INITIALIZATION.
            startActivityForResult(new Intent(this, InitializationActivity.class), Constants.MPOS_EVENT_INITIALIZATION);
        } else if (merchantStatus.equalsIgnoreCase("NOT FOUND")) {
            Intent intent = new Intent();
            MPOSError mposError = new MPOSError();
            mposError.setErrorCode(Constants.CODE_MPOS_MESSAGE_NOT_FOUND);
            intent.putExtra(Constants.PARAM_ERROR, mposError);
            setResult(Constants.RESULT_CODE_ERROR, intent);
            finish();
        } else if (merchantStatus.equalsIgnoreCase("AWAITING_CONFIRMATION")) {
            Intent intent = new Intent(this, InitializationActivity.class);
            // Opens the same initialization screen as NOT INITIALIZED, but with a flag marking the
            // merchant as awaiting confirmation.
            intent.putExtra(Constants.PARAM_IS_AWAITING_CONFIRMATION, true);

            startActivityForResult(intent, Constants.MPOS_EVENT_INITIALIZATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.MPOS_EVENT_INITIALIZATION) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                setResult(Constants.RESULT_CODE_OK, data);
                finish();
            } else if (resultCode == Constants.RESULT_CODE_CANCEL) {
                setResult(Constants.RESULT_CODE_CANCEL, data);
                finish();
            } else if (resultCode == Constants.RESULT_CODE_ERROR) {
                setResult(Constants.RESULT_CODE_ERROR, data);
                finish();
            }
        }
    }

    /**
     * Reached from the fragment when the pinpad connection or the terminal check fails. The code
     * is wrapped in an MPOSError under PARAM_ERROR.
     */
    public void onLinkTerminalError(int errorCode) {
        Intent intent = new Intent();
        MPOSError mposError = new MPOSError();
        mposError.setErrorCode(errorCode);
        intent.putExtra(Constants.PARAM_ERROR, mposError);
        setResult(Constants.RESULT_CODE_ERROR, intent);
        finish();
    }

    /**
     * The empty body makes back presses do nothing here.
     */
    @Override
    public void onBackPressed() {

    }
}
