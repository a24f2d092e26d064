/*
 * Hosts the transaction history flow: it shows the history list once the pinpad is ready, starts a
 * separate cancellation activity for a chosen ticket, and handles that activity's result.
 * Fragments in the container call back into it through onCancellationSelected, onSendEmailFinish
 * and the inherited mposResponseBean. The list fragment fills that bean with a loaded voucher
 * before the email screen reads it. The fromLibrary flag, read at creation, decides whether a
 * successful cancellation ends the activity with a result or just refreshes the list.
 */
package pe.telteza.visanet.events.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.cancellation.CancellationActivity;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.view.MPOSParentActivity;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Activity que muestra el historial con las transacciones
 * realizadas con anterioridad.
 */
public class HistoryActivity extends MPOSParentActivity {

    /**
     * True only when the starting intent carries the library flag; it stays false when the intent
     * or the extra is absent.
     */
    boolean fromLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_visanet_history);
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            fromLibrary = getIntent().getBooleanExtra(Constants.PARAM_IS_FROM_LIBRARY, false);
        }
        // The history fragment is not added here but in onPinpadReady.
        validatePinpad();
    }

    @Override
    protected void onPinpadReady() {
        super.onPinpadReady();
        MPOSHelper.replaceFragmentToBackStack(this, HistoryFragment.newInstance());
    }

    @Override
    public void onBackPressed() {
        MPOSParentFragment currentFragment = (MPOSParentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back is ignored entirely while the current fragment shows its loading layout.
        if (currentFragment == null || !currentFragment.isLoadingVisible()) {
            // On the list itself, back stops any card read and cancels the whole transaction
            // instead of popping the stack.
            if (currentFragment != null && currentFragment instanceof HistoryFragment) {
                MPOSPinpadManager.getInstance().stopReadingCard();
                onTransactionCancel();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void onSendEmailFinish() {
        FragmentManager fm = getSupportFragmentManager();
        // With more than one entry, this pops the first entry inclusively, so the stack returns to
        // its state before that entry was added; e.g. with 3 entries all 3 are removed, and with 0
        // or 1 entries nothing happens.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void onCancellationSelected(String ticketNumber) {
        Intent intent = new Intent(HistoryActivity.this, CancellationActivity.class);
        intent.putExtra(Constants.PARAM_TICKET_NUMBER, ticketNumber);
        startActivityForResult(intent, Constants.MPOS_EVENT_CANCELLATION);
    }

    private void showError(MPOSError error) {
        MPOSHelper.showAlertDialog(this, error.getMessage());
    }

    private void reloadHistory() {
        MPOSParentFragment currentFragment = (MPOSParentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof HistoryFragment) {
            ((HistoryFragment) currentFragment).loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // resultado de la anulación iniciada en onCancellationSelected
            case Constants.MPOS_EVENT_CANCELLATION:
                // With fromLibrary, an OK result hands the cancellation response on as this
                // activity's result; otherwise the list reloads to show the new status. CANCEL is
                // ignored and ERROR shows the returned error, so data must be non-null in the OK
                // library case and in the ERROR case.
                if (resultCode == Constants.RESULT_CODE_OK) {
                    if (fromLibrary) {
                        mposResponseBean = (MPOSResponseBean) data.getSerializableExtra(Constants.PARAM_MPOS_RESPONSE);
                        onTransactionSuccessful();
                    } else
                        reloadHistory();
                } else if (resultCode != Constants.RESULT_CODE_CANCEL) {
                    if (resultCode == Constants.RESULT_CODE_ERROR) {
                        showError((MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR));
                    }
                }
                break;
        }
    }
}
