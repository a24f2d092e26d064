/*
 * Shows the result of the cancellation request stored on CancellationActivity, in the views, on
 * the button and on the pinpad display. An approved response shows the ticket and authorization
 * code. If the session also requires a voucher, it leads to the email screen. Otherwise, and for
 * every denial, the button ends the flow through the activity's onFinish.
 */
package pe.telteza.visanet.events.cancellation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment to show the status of a cancelled transaction
 */
public class CancellationTransactionStatusFragment extends MPOSParentFragment {

    TextView titleView;
    TextView messageView;
    TextView authorizationView;
    ImageView statusImage;
    TextView nextButton;

    public static CancellationTransactionStatusFragment newInstance() {
        return new CancellationTransactionStatusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_transaction_status, container, false);
        nextButton = view.findViewById(R.id.tvNext);
        titleView = view.findViewById(R.id.tvStatusTitle);
        messageView = view.findViewById(R.id.tvStatusMessage);
        statusImage = view.findViewById(R.id.imageStatus);
        nextButton = view.findViewById(R.id.tvNext);
        authorizationView = view.findViewById(R.id.tvAuthorizationMessage);
        // Fills the views right after the lookups above, so every view field must be assigned
        // before this call.
        showStatus();

        return view;
    }

    /**
     * The response bean is read once, so a later change to the activity's field is not shown.
     */
    private void showStatus() {
        MPOSResponseBean mposResponseBean = getCancellationActivity().mposResponseBean;
        MPOSPinpadManager pinpadManager = MPOSPinpadManager.getInstance();
        // Without a response bean there is no approval to show, so the denial is shown.
        if (mposResponseBean == null) {
            mposResponseBean = new MPOSResponseBean();
        }

        // The response's own success flag chooses between the approved and denied layouts.
        if (mposResponseBean.isResponseSuccessful()) {
            titleView.setText("Anulación Exitosa");
            messageView.setText("Número de referencia: " + mposResponseBean.getTicketNumber());
            authorizationView.setText("Código de autorización: " + mposResponseBean.getAuthorizationCode());
            statusImage.setImageResource(R.drawable.correcto);
            // Only an approved cancellation can lead to the email screen. The session setting
            // picks between the email screen and finishing at once.
            if (MPOSSessionObject.isVoucherRequired()) {
                nextButton.setText("Siguiente");
                nextButton.setOnClickListener(nextListener);
            } else {
                nextButton.setText("Finalizar");
                nextButton.setOnClickListener(finishListener);
            }
            // The line break splits the text over two lines of the pinpad display.
            pinpadManager.showPinpadMessage("Transaccion \nexitosa");
        } else {
            // The authorization line is hidden for denials, since no code is shown.
            authorizationView.setVisibility(View.GONE);
            titleView.setText("Anulación Denegada");
            String messange = "";
            // The prize message takes priority over the host message; if both are empty the
            // reason is left empty.
            if (mposResponseBean.getPrizeMessage() != null && mposResponseBean.getPrizeMessage().length() > 0) {
                messange = mposResponseBean.getPrizeMessage();
            } else if (mposResponseBean.getHostMessage() != null && mposResponseBean.getHostMessage().length() > 0) {
                messange = mposResponseBean.getHostMessage();
            }
            messageView.setText("Motivo de la negación:\n" + messange);
            statusImage.setImageResource(R.drawable.incorrecto);
            nextButton.setText("Finalizar");
            nextButton.setOnClickListener(finishListener);
            pinpadManager.showPinpadMessage("Transaccion \ndenegada");
        }
    }

    OnSingleClickListener nextListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Replaces this screen with the email screen, which prefills its field from the same
            // response bean.
            MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), CancellationEmailFragment.newInstance());
        }
    };

    OnSingleClickListener finishListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Marks the message as shown on the activity before ending the flow.
            getCancellationActivity().setAsShowedMessage(true);
            // onFinish reports a successful transaction even after a denial, since denials also
            // use this listener.
            getCancellationActivity().onFinish();
        }
    };
}
