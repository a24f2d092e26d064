/*
 * Runs the payment-entry screen of an authorization. It first stacks a card-validation screen, and
 * when that screen reports a validated transaction, the transaction is stored on the authorization
 * activity and the amount, merchant, currency, tips and installment fields are filled. The amount
 * comes either from the caller (isFromLibrary) or from the on-screen keypad, whose characters
 * build up in inputBuffer. A payment tap validates a keypad amount and then runs
 * proceedWithPayment in a fixed order: PIN entry if the transaction requires it, full EMV
 * generation if it requires chip, and then the authorization request, whose response is stored
 * before the status screen replaces this one. The payment, installment and PIN steps all read the
 * transaction stored on the activity, which onCardValidate sets.
 */
package pe.telteza.visanet.events.authorization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ValidationCardFragment;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class AuthorizationFragment extends MPOSParentFragment
        implements ValidationCardFragment.ValidateCardListener, AuthorizationInstallmentFragment.InstallmentListener {
    /**
     * Holds the unformatted digits and at most one dot typed on the keypad. The amount label shows
     * a formatted copy, and the payment tap parses this text.
     */
    StringBuilder inputBuffer;
    TextView inputAmountLabel, totalAmountLabel, merchantLabel, currencyLabel, installmentLabel, inputTipsLabel;
    View pinBlockView, tipsFieldLayout;


    public static AuthorizationFragment newInstance() {
        return new AuthorizationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_authorization, container, false);
        createLoadingLayout(view);
        installmentLabel = (TextView) view.findViewById(R.id.tvInstallment);
        installmentLabel.setOnClickListener(installmentClickListener);
        pinBlockView = view.findViewById(R.id.pin_block);
        merchantLabel = (TextView) view.findViewById(R.id.tvMerchant);
        tipsFieldLayout = view.findViewById(R.id.lyTipsField);
        currencyLabel = (TextView) view.findViewById(R.id.tvCurrency);
        inputAmountLabel = (TextView) view.findViewById(R.id.tvInputAmount);
        totalAmountLabel = (TextView) view.findViewById(R.id.tvTotalAmount);
        inputTipsLabel = (TextView) view.findViewById(R.id.tvInputTips);
        view.findViewById(R.id.tvPayment).setOnClickListener(paymentClickListener);
        inputAmountLabel.setOnClickListener(amountTipsSelectListener);
        inputTipsLabel.setOnClickListener(amountTipsSelectListener);
        // When isFromLibrary is set the amount comes from the caller and is checked before the
        // keypad is wired; a positive result aborts through onTransactionError and skips adding the
        // card validation screen.
        if(getAuthorizationActivity().isFromLibrary) {
            int validate = authorizationValidate(getAuthorizationActivity().amount, getAuthorizationActivity().merchantReferenceNumber);
            if (validate > 0) {
                getAuthorizationActivity().onTransactionError(validate);
                return view;
            }
        }else{
            // The buffer holds only the digits typed and is what the payment click parses, so it
            // must exist whenever isFromLibrary is false.
            inputBuffer = new StringBuilder();
            view.findViewById(R.id.num0).setOnClickListener(keypadListener);
            view.findViewById(R.id.num1).setOnClickListener(keypadListener);
            view.findViewById(R.id.num2).setOnClickListener(keypadListener);
            view.findViewById(R.id.num3).setOnClickListener(keypadListener);
            view.findViewById(R.id.num4).setOnClickListener(keypadListener);
            view.findViewById(R.id.num5).setOnClickListener(keypadListener);
            view.findViewById(R.id.num6).setOnClickListener(keypadListener);
            view.findViewById(R.id.num7).setOnClickListener(keypadListener);
            view.findViewById(R.id.num8).setOnClickListener(keypadListener);
            view.findViewById(R.id.num9).setOnClickListener(keypadListener);
            view.findViewById(R.id.numC).setOnClickListener(keypadListener);
            view.findViewById(R.id.numDot).setOnClickListener(keypadListener);
        }
        // Stacked on top of this screen. The labels stay unfilled until onCardValidate calls
        // loadData.
        addValidationCardFragment();
        return view;
    }

    @Override
    protected void addValidationCardFragment() {
        // This fragment is passed as the ValidateCardListener, so the validated transaction comes
        // back through onCardValidate. The caller's reference number travels with it.
        ValidationCardFragment validationCardFragment = ValidationCardFragment.newInstance(this, getAuthorizationActivity().merchantReferenceNumber);
        MPOSHelper.addFragmentToBackStack(getActivity(), validationCardFragment);
    }

    public void loadData(MPOSTransaction mposTransaction) {
        MPOSMerchant mposMerchant = MPOSSessionObject.getInstance().getMposMerchant();
        // The PIN block is shown only when the amount came from the caller, not from the keypad.
        if (getAuthorizationActivity().isFromLibrary)
            pinBlockView.setVisibility(View.VISIBLE);
        // Both labels start at the same formatted amount, but the total label is visible only for
        // restaurant merchants.
        totalAmountLabel.setText(Constants.DECIMAL_FORMAT.format(mposTransaction.getAmount()));
        inputAmountLabel.setText(Constants.DECIMAL_FORMAT.format(mposTransaction.getAmount()));
        if (mposMerchant.isRestaurant()) {
            tipsFieldLayout.setVisibility(View.VISIBLE);
            totalAmountLabel.setVisibility(View.VISIBLE);
        } else {
            // Without tips the amount label is preselected, because the keypad edits inputBuffer
            // only while that label is selected.
            inputAmountLabel.setSelected(true);
            tipsFieldLayout.setVisibility(View.GONE);
            totalAmountLabel.setVisibility(View.GONE);
        }
        // A PIN-required transaction hides the installment selector.
        if (mposTransaction.isRequirePin())
            installmentLabel.setVisibility(View.GONE);
        currencyLabel.setText(mposMerchant.getCurrencyLabel());
        merchantLabel.setText(mposMerchant.getMerchantName());
    }

    @Override
    public void onCardValidate(MPOSTransaction mposTransaction) {
        // An amount from the caller replaces whatever the validated transaction carried, before the
        // transaction is stored and shown.
        if (getAuthorizationActivity().isFromLibrary)
            mposTransaction.setAmount(getAuthorizationActivity().amount);
        getAuthorizationActivity().mposTransaction = mposTransaction;
        loadData(mposTransaction);
    }

    @Override
    public void onInstallmentSelected(int value) {
        // The count comes from the installment picker (1 to 36). It is written straight into the
        // shared transaction and shown as, for example, "3 Cuotas".
        getAuthorizationActivity().mposTransaction.setNumberOfPayments(value);
        installmentLabel.setText(value + " Cuotas");
    }

    @Override
    public void onInstallmentRemoved() {
        // Zero payments means no installments. When the installment screen is reopened, it turns
        // this 0 into a starting value of 1.
        getAuthorizationActivity().mposTransaction.setNumberOfPayments(0);
        installmentLabel.setText("Cuotas");
    }

    /**
     * Checks in order: amount above 99999.99, then amount at or below 0.01, then a non-empty
     * reference longer than 15 characters. It returns the first failing rule's code, otherwise -1.
     * For example, 100000 gives INVALID_AMOUNT_1, 0.01 gives INVALID_AMOUNT_2, and 50 with a
     * 16-character reference gives INVALID_REFERENCE. A null or empty reference is not checked.
     */
    public int authorizationValidate(float amount, String referenceNumber) {
        log("amount : " + amount);
        log("referenceNumber : " + referenceNumber);
        if (amount > 99999.99f) {
            return Constants.CODE_MPOS_MESSAGE_INVALID_AMOUNT_1;
        } else if (amount <= 0.01f) {
            return Constants.CODE_MPOS_MESSAGE_INVALID_AMOUNT_2;
        } else if (referenceNumber != null && referenceNumber.length() > 0) {
            if (referenceNumber.length() > 15)
                return Constants.CODE_MPOS_MESSAGE_INVALID_REFERENCE;
        }
        return -1;
    }

    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Key presses change the buffer only while the amount label is selected. With tips
            // selected, a press only redisplays the current buffer below.
            if (inputAmountLabel.isSelected()) {
                int id = view.getId();
                if (id == R.id.numC) {
                    // C empties the buffer and shows zero in the amount format.
                    inputBuffer.setLength(0);
                    inputAmountLabel.setText(Constants.DECIMAL_FORMAT.format(0d));
                } else if (id == R.id.numDot) {
                    // A dot is accepted only after at least one character and only once, so the
                    // buffer never starts with a dot or holds two.
                    if (inputBuffer.length() > 0) {
                        if (!inputBuffer.toString().contains(".")) {
                            inputBuffer.append(".");
                        }
                    }
                } else if (id != R.id.num0 || (id == R.id.num0 && (inputBuffer.length() > 0))) {
                    // Ten characters is the cap, with the dot counted.
                    if (inputBuffer.length() < 10) {
                        // Splitting "12.3" gives ["12","3"], and the digit is accepted. Splitting
                        // "12.34" gives a second part of length 2, so the press returns early,
                        // skipping the display refresh as well. This limits input to two decimals.
                        String strings[] = inputBuffer.toString().split("\\.");
                        if (strings != null) {
                            if (strings.length > 1 && strings[1].length() > 1)
                                return;
                        }
                        // The digit appended is the pressed button's own text.
                        inputBuffer.append(((Button) view).getText().toString());
                    }
                }
            }
            // Redisplays the parsed buffer. For example, "5." parses as 5, so a trailing dot is
            // not visible in the label.
            if (inputBuffer.length() > 0) {
                inputAmountLabel.setText(Constants.DECIMAL_FORMAT.format(Float.parseFloat(inputBuffer.toString())));
            }
        }
    };

    private View.OnClickListener amountTipsSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selecting one label deselects the other. Only the amount selection lets the keypad
            // edit inputBuffer.
            if (view.getId() == R.id.tvInputAmount) {
                inputTipsLabel.setSelected(false);
                inputAmountLabel.setSelected(true);
            } else if (view.getId() == R.id.tvInputTips) {
                inputTipsLabel.setSelected(true);
                inputAmountLabel.setSelected(false);
            }
        }
    };

    OnSingleClickListener paymentClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View view) {

            float amount = getAuthorizationActivity().amount;
            MPOSTransaction mposTransaction = getAuthorizationActivity().mposTransaction;
            // Only keypad amounts are validated here. A caller's amount was checked in
            // onCreateView and put on the transaction in onCardValidate.
            if (!getAuthorizationActivity().isFromLibrary) {
                float amountF = 0;
                // An empty buffer counts as 0, which fails the lower amount rule.
                if (inputBuffer.length() == 0) {
                    amountF = 0f;
                } else {
                    amountF = Float.parseFloat(inputBuffer.toString());
                }
                // The reference is null, so only the two amount rules apply.
                int validate = authorizationValidate(amountF, null);
                if (validate > 0) {
                    // A positive code is turned into a message through Constants.errorMap. The
                    // screen stays open so the amount can be re-entered.
                    String mapValue = (String) Constants.errorMap.get(validate);
                    MPOSHelper.showAlertDialog(getCurrentActivity(), mapValue);
                    return;
                }
                // The validated amount is written onto the shared transaction before the PIN, chip
                // and authorization steps read it.
                mposTransaction.setAmount(amountF);
            }
            proceedWithPayment();
        }
    };

    /**
     * PIN entry continues to startChipFlow on completion, so both branches reach the chip step.
     */
    final void proceedWithPayment() {
        if (getAuthorizationActivity().mposTransaction.isRequirePin())
            requestPinEntry();
        else
            startChipFlow();
    }

    final void startChipFlow() {
        // For chip transactions, the pinpad must finish full EMV generation before the request is
        // sent. On its error, a dialog is shown and no request is made.
        if(getAuthorizationActivity().mposTransaction.isRequireChip()) {
            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
            MPOSPinpadManager.getInstance().generateEMVFULL(new MPOSPinpadManager.MPOSPinpadEMVULLInterface() {
                @Override
                public void onEMVFullGenerate() {
                    dismissLoadingLayout();
                    sendAuthorizationRequest();
                }

                @Override
                public void onEMVFullError(String error) {
                    dismissLoadingLayout();
                    MPOSHelper.showAlertDialog(getCurrentActivity(), error);
                }
            }, getCurrentActivity(), getAuthorizationActivity().mposTransaction);
        } else {
            sendAuthorizationRequest();
        }
    }

    final void sendAuthorizationRequest() {
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
        // Sends the shared transaction with the session merchant. The loading layout is dismissed
        // on both the response and the error path.
        MPOSConnection.serviceAuthorization(getAuthorizationActivity().mposTransaction, MPOSSessionObject.getInstance().getMposMerchant(), new MPOSConnection.ServiceManagerListener() {
            public void onAuthorizationResponse(MPOSResponseBean mposResponseBean) {

                dismissLoadingLayout();
                // The response is stored on the activity before the status screen replaces this
                // one, so that screen can read it.
                getAuthorizationActivity().mposResponseBean = mposResponseBean;
                AuthorizationTransactionStatusFragment fragment = AuthorizationTransactionStatusFragment.newInstance();
                MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), fragment);
            }

            @Override
            public void onServiceError(String error) {
                dismissLoadingLayout();
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
                // Besides the dialog, the pinpad itself shows a denial message.
                MPOSPinpadManager.getInstance().showPinpadMessage("Transaccion \ndenegada");
            }

            @Override
            public void onServiceResponse(Object o) {
                // A generic response is cast to MPOSResponseBean and handled exactly like an
                // authorization response.
                onAuthorizationResponse((MPOSResponseBean) o);
            }
        });
    }

    private void requestPinEntry() {
        // The loading layout shows the enter-PIN message while the pinpad collects the PIN. The
        // pinpad is given the merchant's currency label and the shared transaction.
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_pinpad_enter_pin));
        MPOSMerchant mposMerchant = MPOSSessionObject.getInstance().getMposMerchant();
        MPOSPinpadManager.getInstance().enterPIN(new MPOSPinpadManager.MPOSPinpadPinInterface() {
            @Override
            public void onPinComplete() {
                startChipFlow();
            }

            @Override
            public void onPinError(String error) {
                dismissLoadingLayout();
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
            }

            @Override
            public void onPinpadError(int errorCode) {
                // Pinpad error codes end the transaction through the activity, the same path used
                // when a caller's amount fails validation.
                getAuthorizationActivity().onTransactionError(errorCode);
            }
        }, getCurrentActivity(), mposMerchant.getCurrencyLabel(), getAuthorizationActivity().mposTransaction);
    }

    OnSingleClickListener installmentClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Opens the picker at the transaction's current number of payments, with this fragment
            // as the listener that receives the choice.
            AuthorizationInstallmentFragment fragment = AuthorizationInstallmentFragment.newInstance(AuthorizationFragment.this, getAuthorizationActivity().mposTransaction.getNumberOfPayments());
            MPOSHelper.addFragmentToBackStack(getCurrentActivity(), fragment);
        }
    };
}
