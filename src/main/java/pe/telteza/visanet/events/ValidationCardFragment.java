/*
 * Reads a payment card, validates it with the server and lets the user confirm it with an optional
 * reference number. readCard gets a capture either from a fixed sample card in navigation-only
 * mode or from the pinpad. It passes the capture to validateCard, which calls the validation
 * service. On a valid response it shows the masked card and reveals the next button, and most
 * failures start readCard again. Two fields are shared across the asynchronous callbacks:
 * transaction holds the last validated card, and cardRemoved marks a removal so that a validation
 * response arriving late is dropped. The next button checks the reference length, gives the
 * transaction to the listener and pops the fragment.
 */
package pe.telteza.visanet.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.cancellation.CancellationActivity;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class ValidationCardFragment extends MPOSParentFragment {

    TextView nextButton;
    TextView errorView;
    TextView maskCardView;
    EditText referenceInput;
    ValidateCardListener validateListener;
    MPOSTransaction transaction;

    String referenceNumber;
    boolean cardRemoved = false;

    /**
     * The listener and reference number are set directly on fields, not through the arguments
     * bundle.
     */
    public static ValidationCardFragment newInstance(ValidateCardListener listener, String referenceNumber){
        ValidationCardFragment fragment = new ValidationCardFragment();
        fragment.validateListener = listener;
        fragment.referenceNumber = referenceNumber;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visanet_validation_card, container, false);
        createLoadingLayout(view);
        nextButton = (TextView) view.findViewById(R.id.tvNext);
        maskCardView = (TextView) view.findViewById(R.id.tvMaskCard);
        errorView = (TextView) view.findViewById(R.id.tvCardError);
        referenceInput = (EditText) view.findViewById(R.id.etRefNumber);
        nextButton.setOnClickListener(nextClickListener);
        // The button stays hidden until a successful validation stores a transaction.
        nextButton.setVisibility(View.INVISIBLE);
        // loadData runs before readCard so the reference field is already set up when reading
        // starts.
        loadData();
        readCard();
        return view;
    }

    public void loadData(){
        // A non-empty reference passed in is prefilled and locked, with the cursor placed at the
        // end.
        if( referenceNumber != null && referenceNumber.length() > 0 ){
            referenceInput.setText(referenceNumber);
            referenceInput.setSelection(referenceInput.length());
            referenceInput.setEnabled(false);
        }
        // Under CancellationActivity the reference field is hidden entirely.
        if( getCurrentActivity() instanceof CancellationActivity ){
            referenceInput.setVisibility(View.GONE);
        }
    }

    final void readCard() {

            log("Start reading card...");

            // Navigation-only mode uses a fixed sample card instead of the pinpad
            if ( MPOSSessionObject.IS_ONLY_NAVIGATION ) {
                MPOSTransaction transaction = new MPOSTransaction();
                transaction.setCapture(Constants.MPOS_TYPE_SMART_CARD);
                transaction.setTrack2("ASDFSAFASFASFSAF");
                transaction.setMaskCard("**********1234");
                // Passing a null pinpad manager makes validateCard skip the pinpad messages.
                validateCard( transaction, null );
            }
            else {
                final MPOSPinpadManager pinpadManager = MPOSPinpadManager.getInstance();
                pinpadManager.starReadingCard( new MPOSPinpadManager.MPOSPinpadReadingInterface() {
                    @Override
                    public void onStartReadingSmartCard() {
                        // Each new read clears any earlier removal flag.
                        cardRemoved = false;
                        showLoadingLayout( getCurrentActivity().getString(R.string.msg_dialog_readingCard) );
                    }

                    @Override
                    public void onCardFinished(String message) {
                        log("error: " + message);
                        dismissLoadingLayout();
                        transaction = null;
                        maskCardView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(message);
                        pinpadManager.showPinpadMessage(message);
                        // The transaction is cleared, the message is shown on screen and on the
                        // pinpad, and reading starts again, so a failed card leads straight into
                        // another attempt.
                        readCard();
                    }

                    @Override
                    public void onPinpadError(int error) {
                        // The loading layout is dismissed only while the fragment is attached, but
                        // the error is always passed to the activity's onTransactionError.
                        if( isAdded() ){
                            dismissLoadingLayout();
                        }
                        transaction = null;
                        getCurrentActivity().onTransactionError(error);
                    }

                    @Override
                    public void onCardReadWithCapture(MPOSTransaction transaction) {
                        validateCard(transaction, pinpadManager);
                    }

                    @Override
                    public void onCardRemoved() {
                        log("onCardRemoved : " + isAdded());
                        // If the fragment is attached, the removal is flagged so that a pending
                        // validation response is discarded. The UI is reset and the card is read
                        // again. If it is detached, the activity is told through onCardRemoved.
                        if( isAdded() ) {
                            cardRemoved = true;
                            dismissLoadingLayout();
                            maskCardView.setVisibility(View.INVISIBLE);
                            errorView.setText("No retire la tarjeta");
                            errorView.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            readCard();
                        }
                        else {
                            cardRemoved = false;
                            getCurrentActivity().onCardRemoved();
                        }
                    }

                }, getCurrentActivity());
            }

    }

    final void validateCard(final MPOSTransaction capture, final MPOSPinpadManager pinpadManager){
        // A removal before this capture was read concerns no pending validation.
        cardRemoved = false;
        showLoadingLayout( getString( R.string.msg_dialog_loading ) );
        log("onReadComplete: " + cardRemoved);
        // The result arrives through the listener, and a successful response is cast to
        // MPOSTransaction.
        MPOSConnection.serviceValidateCard( capture, new MPOSConnection.ServiceManagerListener(){

            @Override
            public void onServiceResponse(Object response) {
                handleTransaction( (MPOSTransaction) response );
            }

            @Override
            public void onServiceError(String error) {
                dismissLoadingLayout();
                // After a service error the transaction is cleared and an alert is shown, and
                // reading does not restart here.
                transaction = null;
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
            }

            public void handleTransaction( MPOSTransaction serverTaransaction ){
                dismissLoadingLayout();
                // A response arriving after the card was removed is discarded
                if(cardRemoved == false) {
                    if (serverTaransaction.isValid()) {
                        // The check uses the capture type that was read, not the server's. A
                        // magnetic swipe of a card the server marks as chip-required is rejected,
                        // and the user is asked to use the chip reader.
                        if( serverTaransaction.isRequireChip() && capture.getCapture().equalsIgnoreCase(Constants.MPOS_TYPE_MAGNETIC_CARD) ){
                            errorView.setText("Use el lector de chip");
                            errorView.setVisibility(View.VISIBLE);
                            maskCardView.setVisibility(View.GONE);
                            readCard();
                        }
                        else {
                            errorView.setVisibility(View.GONE);
                            maskCardView.setText( capture.getMaskCard() );
                            maskCardView.setVisibility(View.VISIBLE);
                            // The stored transaction is what the next button later hands to the
                            // listener.
                            transaction = serverTaransaction;
                            nextButton.setVisibility(View.VISIBLE);
                            if (pinpadManager != null) {
                                // This check uses the server transaction's capture type. A chip
                                // read also tells the user to leave the card in.
                                if (serverTaransaction.getCapture().equalsIgnoreCase(Constants.MPOS_TYPE_MAGNETIC_CARD))
                                    pinpadManager.showPinpadMessage("Listo para procesar");
                                else
                                    pinpadManager.showPinpadMessage("Listo para procesar\nNo retire la tarjeta");
                            }
                        }
                    } else {
                        errorView.setText("Tarjeta no reconocida");
                        errorView.setVisibility(View.VISIBLE);
                        maskCardView.setVisibility(View.GONE);
                        readCard();
                    }
                }
                else{
                    // Clearing the flag here uses up the discard, so it affects only this one
                    // response.
                    cardRemoved = false;
                }
            }
        });
    }

    public String validate( ){
        String error = null;
        // A reference of 15 characters passes, and one of 16 gives the error. Empty text is
        // allowed.
        if( referenceInput.getText() != null && referenceInput.getText().length() > 15 ){
            error = "Número de referencia no debe exceder de 15 caracteres";
        }
        return error;
    }

    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            String error  = validate();
            // The entered reference is kept in the field even when validation fails.
            referenceNumber = referenceInput.getText().toString();
            if( error != null ){
                MPOSHelper.showAlertDialog( getCurrentActivity(), error );
            }
            else{
                if( validateListener != null ){
                    // The button is shown only once a validated transaction is stored, which is
                    // why transaction is used here without a null check.
                    transaction.setReferenceNumber( referenceInput.getText().toString() );
                    validateListener.onCardValidate(transaction);
                }
                // The keyboard is hidden before the fragment is removed, while the input view is
                // still attached.
                MPOSHelper.hideKeyboard(referenceInput, getActivity());
                MPOSHelper.removeFragmentFromBackStack(getActivity());
            }
        }
    };

    /**
     * Extending Serializable makes every listener implementation serializable by type.
     */
    public interface ValidateCardListener extends Serializable {
        void onCardValidate( MPOSTransaction mposTransaction );
    }

}
