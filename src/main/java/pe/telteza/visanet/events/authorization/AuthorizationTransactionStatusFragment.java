/*
 * Shows the outcome of a card authorization on the pinpad flow's status screen. It reads the
 * response bean that the hosting authorization activity holds and fills the title, message, image
 * and pinpad display. On success, the single button either opens the email voucher screen or
 * finishes. On denial it always finishes. Finishing hands the activity's bean and response message
 * back to the activity.
 */
package pe.telteza.visanet.events.authorization;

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

public class AuthorizationTransactionStatusFragment extends MPOSParentFragment {

  TextView nextButton;
  ImageView statusImage;
  TextView titleView;
  TextView messageView;
  TextView authorizationMessageView;

  /**
   * Pushes the email step onto the back stack, so going back returns to this status screen.
   */
  OnSingleClickListener nextVoucherListener = new OnSingleClickListener() {
    @Override
    public void onSingleClick(View v) {
      MPOSHelper.replaceFragmentToBackStack(getActivity(),
          AuthorizationEmailFragment.newInstance());
    }
  };

  /**
   * Reads the bean and message from the activity at click time, not the local substitute made in
   * showTransactionResult, so a missing bean is passed on as null.
   */
  OnSingleClickListener finishListener = new OnSingleClickListener() {
    @Override
    public void onSingleClick(View v) {
      getAuthorizationActivity().onTransactionWithVoucher(
          getAuthorizationActivity().mposResponseBean,
          getAuthorizationActivity().responseMessage);
    }
  };

  public static AuthorizationTransactionStatusFragment newInstance() {
    return new AuthorizationTransactionStatusFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_visanet_transaction_status, container, false);
    nextButton = (TextView) rootView.findViewById(R.id.tvNext);
    titleView = (TextView) rootView.findViewById(R.id.tvStatusTitle);
    messageView = (TextView) rootView.findViewById(R.id.tvStatusMessage);
    statusImage = (ImageView) rootView.findViewById(R.id.imageStatus);
    nextButton = (TextView) rootView.findViewById(R.id.tvNext);
    authorizationMessageView = (TextView) rootView.findViewById(R.id.tvAuthorizationMessage);
    // Must run after every view is bound, since it writes into all of them.
    showTransactionResult();
    return rootView;
  }

  private void showTransactionResult() {
    MPOSResponseBean mposResponseBean = getAuthorizationActivity().mposResponseBean;
    MPOSPinpadManager pinpadManager = MPOSPinpadManager.getInstance();
    // Without a response bean there is no approval to show, so the denial is shown.
    if (mposResponseBean == null) {
      mposResponseBean = new MPOSResponseBean();
    }
    if (mposResponseBean.isResponseSuccessful()) {
      // On success only the message and code rows change, and the title keeps whatever text the
      // layout gives it.
      messageView.setText("Número de referencia: " + mposResponseBean.getTicketNumber());
      authorizationMessageView.setText("Código de autorización: " + mposResponseBean.getAuthorizationCode());
      statusImage.setImageResource(R.drawable.correcto);

      // The session flag picks the button's role, either the voucher step or finishing directly.
      if (MPOSSessionObject.isVoucherRequired()) {
        nextButton.setText("Siguiente");
        nextButton.setOnClickListener(nextVoucherListener);
      } else {
        nextButton.setText("Finalizar");
        nextButton.setOnClickListener(finishListener);
      }
      // The embedded newline splits the pinpad text across two lines.
      pinpadManager.showPinpadMessage("Transaccion \nexitosa");
    } else {
      // A denial carries no authorization code, so its row is removed from the layout rather than
      // left blank.
      authorizationMessageView.setVisibility(View.GONE);
      titleView.setText("Transacción Denegada");
      String prizeMessage = "";
      // The prize message wins over the host message; if both are empty the reason is left
      // empty.
      if (mposResponseBean.getPrizeMessage() != null && mposResponseBean.getPrizeMessage().length() > 0) {
        prizeMessage = mposResponseBean.getPrizeMessage();
      } else if (mposResponseBean.getHostMessage() != null && mposResponseBean.getHostMessage().length() > 0) {
        prizeMessage = mposResponseBean.getHostMessage();
      }

      // For example, a null prize message with host message "X" yields "Motivo de la negación:"
      // then "X" on the next line.
      messageView.setText("Motivo de la negación:\n" + prizeMessage);
      statusImage.setImageResource(R.drawable.incorrecto);
      nextButton.setText("Finalizar");
      nextButton.setOnClickListener(finishListener);
      pinpadManager.showPinpadMessage("Transaccion \ndenegada");
    }
  }
}
