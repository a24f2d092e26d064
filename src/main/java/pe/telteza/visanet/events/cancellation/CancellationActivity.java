/*
 * Runs the whole cancellation flow. Once onPinpadReady is called, it shows the ticket screen. The
 * screens of the flow then call back into this activity to store the voucher email, show the
 * voucher or end the transaction. The ticket number from the launching intent is kept in a field.
 * The ticket screen reads that field to prefill and lock its input. Back presses end the flow only
 * from the ticket or card-validation screens, and are ignored while a loading overlay is visible.
 */
package pe.telteza.visanet.events.cancellation;

import android.os.Bundle;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ValidationCardFragment;
import pe.telteza.visanet.events.VoucherTransactionFragment;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.view.MPOSParentActivity;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Activity to handle the full flow to cancel a transaction
 */
public class CancellationActivity extends MPOSParentActivity {

    String ticketNumber;
    boolean isShowedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_visanet_cancellation);
        super.onCreate(savedInstanceState);
        validatePinpad();

        if (getIntent() != null) {
            // This stays null when the extra is absent, and the ticket screen then asks for the
            // number by hand.
            ticketNumber = getIntent().getStringExtra(Constants.PARAM_TICKET_NUMBER);
        }
    }

    @Override
    protected void onPinpadReady() {
        super.onPinpadReady();
        MPOSHelper.replaceFragmentToBackStack(this, CancellationFragment.newInstance());
    }

    public void setAsShowedMessage(boolean isShowedMessage) {
        this.isShowedMessage = isShowedMessage;
    }

    /**
     * The email goes onto the response and the cancellation voucher is shown; it sends itself and
     * its button ends the flow.
     */
    public void showFinishCancellationWithVoucherDialog(String email) {
        mposResponseBean.setVoucherEmail(email);
        MPOSHelper.replaceFragmentToBackStack(this, VoucherTransactionFragment.newInstance(true));
    }

    public void showFinishCancellationDialog() {
        onFinish();
    }

    /**
     * This reports a successful transaction even when reached from the finish button of a denied
     * cancellation.
     */
    public void onFinish() {
        onTransactionSuccessful();
    }

    @Override
    public void onBackPressed() {
        MPOSParentFragment currentFragment = (MPOSParentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Back is ignored while the current screen shows its loading overlay, for example while a
        // cancellation request is running.
        if (currentFragment != null && currentFragment.isLoadingVisible()) return;
        // On any other screen back does nothing, since the default back handling is never called.
        if (currentFragment != null && (currentFragment instanceof ValidationCardFragment || currentFragment instanceof CancellationFragment)) {
            // Card reading is stopped before the transaction is cancelled.
            MPOSPinpadManager.getInstance().stopReadingCard();
            onTransactionCancel();
        }
    }
}
