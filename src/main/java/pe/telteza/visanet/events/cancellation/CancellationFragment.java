/*
 * Takes the ticket number of the transaction to cancel, opens card validation, and sends the
 * cancellation request once the card is validated. A ticket passed in the launching intent is
 * prefilled and locked, and card validation starts at once. Otherwise the next button checks the
 * field first. The validated transaction is stored on CancellationActivity before the request. A
 * successful service response is also stored there, and the screen is replaced by the status
 * screen. Service errors keep the user on this screen with an alert.
 */
package pe.telteza.visanet.events.cancellation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ValidationCardFragment;
import pe.telteza.visanet.events.ValidationCardFragment.ValidateCardListener;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment to make the cancellation of a transaction
 */
public class CancellationFragment extends MPOSParentFragment implements ValidateCardListener {

    EditText ticketNumberField;

    public static CancellationFragment newInstance() {
        return new CancellationFragment();
    }

    @Override
    protected void addValidationCardFragment() {
        // This fragment is passed as the listener, so onCardValidate below receives the validated
        // transaction.
        ValidationCardFragment fragment = ValidationCardFragment.newInstance(this, null);
        MPOSHelper.addFragmentToBackStack(getActivity(), fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_cancellation, container, false);
        createLoadingLayout(view);
        view.findViewById(R.id.tvNext).setOnClickListener(nextListener);

        ticketNumberField = view.findViewById(R.id.etTicketNumber);
        String initialTicket = getCancellationActivity().ticketNumber;
        if (initialTicket != null && initialTicket.length() > 0) {
            ticketNumberField.setText(initialTicket);
            // Disabled so the ticket given by the caller cannot be edited before the request uses
            // it.
            ticketNumberField.setEnabled(false);
            // Card validation starts without waiting for the next button.
            addValidationCardFragment();
            MPOSHelper.hideKeyboard(ticketNumberField, getCurrentActivity());
        }

        return view;
    }

    OnSingleClickListener nextListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            MPOSHelper.hideKeyboard(ticketNumberField, getCurrentActivity());
            String ticketError = getTicketNumberError();
            if (ticketError == null) {
                addValidationCardFragment();
            } else {
                MPOSHelper.showAlertDialog(getCurrentActivity(), ticketError);
            }
        }
    };

    final String getTicketNumberError() {
        String ticketNumber = ticketNumberField.getText().toString();
        // toString never returns null, so only an empty field is rejected. A ticket of only spaces
        // passes.
        if(ticketNumber == null || ticketNumber.length() == 0){
            return "Debe ingresar un número de Ticket";
        }
        return null;
    }

    private void requestCancellation() {
        // While this overlay shows, CancellationActivity ignores back presses.
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
        // Sends the transaction stored by onCardValidate, the session merchant, and the ticket
        // text as it reads at request time.
        MPOSConnection.serviceCancellation(getCancellationActivity().mposTransaction, MPOSSessionObject.getInstance().getMposMerchant(), ticketNumberField.getText().toString(),
            new MPOSConnection.ServiceManagerListener() {
                @Override
                public void onServiceError(String message) {
                    // The user stays on this screen, and pressing next starts card validation
                    // again.
                    dismissLoadingLayout();
                    MPOSHelper.showAlertDialog(getCurrentActivity(), message);
                }

                @Override
                public void onServiceResponse(Object object) {
                    dismissLoadingLayout();
                    // The response is cast to MPOSResponseBean, so another type would throw. It is
                    // kept on the activity, where the status and email screens read it.
                    getCancellationActivity().mposResponseBean = (MPOSResponseBean) object;
                    // Card reading stops only once the request succeeds. After an error the pinpad
                    // may still be reading.
                    MPOSPinpadManager.getInstance().stopReadingCard();
                    MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), CancellationTransactionStatusFragment.newInstance());
                }
            }
        );
    }

    @Override
    public void onCardValidate(MPOSTransaction mposTransaction) {
        getCancellationActivity().mposTransaction = mposTransaction;
        // With an empty ticket field, the validated transaction is stored but no request is sent.
        if (ticketNumberField.getText().length() > 0) {
            requestCancellation();
        }
    }
}
