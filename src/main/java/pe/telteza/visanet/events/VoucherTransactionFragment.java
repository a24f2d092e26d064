/*
 * Renders a sale or cancellation receipt from the hosting activity's shared MPOSResponseBean,
 * which must be populated before this view is created. onCreateView binds every widget first,
 * because fillVoucher writes straight into those fields and would throw a NullPointerException if
 * any were still unset. fillVoucher then applies its visibility rules in a fixed order:
 * instalments, debit versus credit, chip data, cancellation, and host message. After filling,
 * emailMode picks the flow: either send the voucher through MPOSConnection and let the button
 * finish the transaction, or relabel the button to open an email screen.
 */
package pe.telteza.visanet.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.history.HistoryEmailFragment;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragmento que muestra el voucher para el caso de la validación
 */
public class VoucherTransactionFragment extends MPOSParentFragment {

	TextView nextButton, bankName, transactionId, merchantTitle, merchantLocation, track2, terminalId, batchNumber, ticketNumber, authorizationCode;
	TextView transactionDate, transactionTime, amount, documentClient, messageDescription, titleBar;
	TextView appName, aid, signText, hostMessage, version, prizeMessage;
	TextView paymentsNumber, paymentsAmount;
    LinearLayout signLayout, tDataLayout, signLineLayout, voucherLayout;
    ScrollView voucherScroll;
    ImageView signImage;
    /** Para saber si se imprimirán los detalles de pago */
    View quotesView;

    /** Religante los párametros de la clase con lo recibido */
    boolean isCancellation, emailMode;

    /**
     * Flags are stored as plain fields, not in the arguments Bundle; the fragment is retained, so
     * a rotation keeps them.
     */
    public static VoucherTransactionFragment newInstance(boolean isCancellation, boolean emailMode) {
        final VoucherTransactionFragment fragment = new VoucherTransactionFragment();
        fragment.setRetainInstance(true);
        fragment.isCancellation = isCancellation;
        fragment.emailMode = emailMode;
        return fragment;
    }

    public static VoucherTransactionFragment newInstance(boolean isCancellation) {
        final VoucherTransactionFragment fragment = new VoucherTransactionFragment();
        fragment.setRetainInstance(true);
        fragment.isCancellation = isCancellation;
        // Callers of this overload always get the sending flow, so showing the fragment triggers
        // sendVoucher.
        fragment.emailMode = false;
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_visanet_authorization_voucher, container, false);
		createLoadingLayout(view);
		nextButton = (TextView) view.findViewById(R.id.tvNext);
		signLayout = (LinearLayout) view.findViewById(R.id.lySign);
		bankName = (TextView) view.findViewById(R.id.tvBankName);
		transactionId = (TextView) view.findViewById(R.id.tvTransactionId);
		merchantTitle = (TextView) view.findViewById(R.id.tvMerchantTitle);
		merchantLocation = (TextView) view.findViewById(R.id.tvMerchanLocation);
		track2 = (TextView) view.findViewById(R.id.tvTrack2);
		terminalId = (TextView) view.findViewById(R.id.tvTerminalId);
		batchNumber = (TextView) view.findViewById(R.id.tvBatchNumber);
		ticketNumber = (TextView) view.findViewById(R.id.tvTicketNumber);
		authorizationCode = (TextView) view.findViewById(R.id.tvAuthorizationCode);
		transactionDate = (TextView) view.findViewById(R.id.tvTransactionLocalDate);
		transactionTime = (TextView) view.findViewById(R.id.tvTransactionLocalTime);
		amount = (TextView) view.findViewById(R.id.tvAmount);
		documentClient = (TextView) view.findViewById(R.id.tvDocumentClient);
		messageDescription = (TextView) view.findViewById(R.id.tvMessageDescription);
		appName = (TextView) view.findViewById(R.id.tvAppName);
		aid = (TextView) view.findViewById(R.id.tvAid);
		signText = (TextView) view.findViewById(R.id.tvSign);
		hostMessage = (TextView) view.findViewById(R.id.tvHostMessage);
		version = (TextView) view.findViewById(R.id.tvVersion);
		prizeMessage = (TextView) view.findViewById(R.id.tvPrizeMessage);
		tDataLayout = (LinearLayout) view.findViewById(R.id.lyTdata);
		titleBar = (TextView) view.findViewById(R.id.tvTitleBar);
		signLineLayout = (LinearLayout) view.findViewById(R.id.lySignLine);
		voucherLayout = (LinearLayout) view.findViewById(R.id.lyVoucher);
		voucherScroll = (ScrollView) view.findViewById(R.id.scrollVoucher);
		signImage = (ImageView) view.findViewById(R.id.imageSign);
		quotesView = view.findViewById(R.id.quotes);
		paymentsNumber = (TextView) view.findViewById(R.id.tvvoucherPaymentsNumber);
		paymentsAmount = (TextView) view.findViewById(R.id.tvvoucherPaymentsAmount);

		// Filling happens before the mode branch, so both flows show identical receipt content.
		fillVoucher();
        if(!emailMode) {
            sendVoucher();
            nextButton.setOnClickListener(successClickListener);
        }
        else {
            nextButton.setText("Enviar Correo");
            nextButton.setOnClickListener(emailClickListener);
        }
        return view;
	}
	
	/**
	 * Enviar voucher con el correo ingresado
	 */
	private void sendVoucher() {
		// The loading layout goes up before the request, and both the response and the error
		// callbacks dismiss it, so either outcome leaves the screen usable.
		showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
		MPOSConnection.serviceSendVoucher(getCurrentActivity().mposResponseBean, new MPOSConnection.ServiceManagerListener() {
            public void handleResponse(Boolean result) {
				dismissLoadingLayout();
			}
			
			@Override
			public void onServiceResponse(Object object) {
				// The response is cast to Boolean; any other type would throw ClassCastException
				// here. The value itself only leads to dismissing the loader.
				handleResponse((Boolean)object);
			}
			
			@Override
			public void onServiceError(String error) {
                // Ocultar el diálogo cargando
				dismissLoadingLayout();
			}
		});
	}
	
	/**
	 * Rellentar toda la información del voucher
	 */
	private void fillVoucher() {
		//Información utilizada en todas las transacciones
		final MPOSResponseBean mposResponseBean = getCurrentActivity().mposResponseBean;
		
		// The instalment row needs both strings present and a count above zero. For example,
		// number "3" with amount "45.50" shows "CUOTAS: " plus the count passed through
		// completeWithZeros with width 2, and "CTA APROX: 45.50". A non-numeric count makes
		// parseInt throw NumberFormatException.
		if((mposResponseBean.getVoucherPaymentsAmount()!=null && mposResponseBean.getVoucherPaymentsNumber()!=null)){
			if(Integer.parseInt(mposResponseBean.getVoucherPaymentsNumber())>0){
				this.quotesView.setVisibility(View.VISIBLE);
				this.paymentsNumber.setText("CUOTAS: "+MPOSHelper.completeWithZeros(mposResponseBean.getVoucherPaymentsNumber(), 2));
				this.paymentsAmount.setText("CTA APROX: "+mposResponseBean.getVoucherPaymentsAmount());
			}
			else
				this.quotesView.setVisibility(View.GONE);
				
		}
		else
			this.quotesView.setVisibility(View.GONE);
		
		// Debit receipts carry no document or signature area; only the card message is shown.
		if(mposResponseBean.isDebit()){
			documentClient.setVisibility(View.GONE);
			signLayout.setVisibility(View.GONE);
			signLineLayout.setVisibility(View.GONE);
			messageDescription.setText(mposResponseBean.getCardMessage());
		}
		/** Si es una transacción de crédito, mostrar el documento y la firma */
		else{
		    documentClient.setVisibility(View.VISIBLE);
			// A null or empty DNI still shows the "DOC: " label, with nothing after it.
			String voucherDni = mposResponseBean.getVoucherDni();
			if(voucherDni!=null && voucherDni.length()>0)
				documentClient.setText("DOC: "+voucherDni);
			else
				documentClient.setText("DOC: ");
			signLayout.setVisibility(View.VISIBLE);
			messageDescription.setText(mposResponseBean.getCardMessage());
			
			// The signature bitmap is decoded from base64 processData only when that string is
			// non-empty; otherwise signImage keeps its layout default.
			if(mposResponseBean.getProcessData()!=null && mposResponseBean.getProcessData().length()>0)
				signImage.setImageBitmap(MPOSHelper.decodeBase64(mposResponseBean.getProcessData()));
		}	
		
		if(mposResponseBean.isRequireChip()){
			tDataLayout.setVisibility(View.VISIBLE);
			appName.setText(mposResponseBean.gettApp());
			aid.setText("AID: "+mposResponseBean.gettAid());
			// The CT value is rejected when it is null, empty, or the literal text "null"; in each
			// of those cases the CT row is hidden.
			String TCT = mposResponseBean.gettCT();
			if(TCT!=null && TCT.length()!=0 && !TCT.equals("null"))
				signText.setText("CT: "+mposResponseBean.gettCT());
			else
				signText.setVisibility(View.GONE);
		}
		else
			tDataLayout.setVisibility(View.GONE);
		
		//Información diferente si es anulación
		if(isCancellation){
			// This branch runs after the debit/credit and chip branches, so its GONE calls
			// override what they showed. For example, a credit chip cancellation ends with
			// signature, chip data and document all hidden.
			titleBar.setText("Anulación");
			bankName.setText("ANULACION - "+mposResponseBean.getBank());
			prizeMessage.setVisibility(View.GONE);
			messageDescription.setVisibility(View.GONE);
			tDataLayout.setVisibility(View.GONE);
			signLayout.setVisibility(View.GONE);
			signLineLayout.setVisibility(View.GONE);
			documentClient.setVisibility(View.GONE);
		}
		else{
			bankName.setText("VENTA - "+mposResponseBean.getBank());
			prizeMessage.setText(mposResponseBean.getPrizeMessage());
		}	
		
		// These fields are set for every transaction type. Concatenation turns a null getter
		// result into the text "null".
		transactionId.setText("ID: "+mposResponseBean.getTransactionId());
		merchantTitle.setText(mposResponseBean.getMerchantName()+" - "+mposResponseBean.getMerchantId());
		merchantLocation.setText(mposResponseBean.getMerchantLocation()+" - PERU");
		track2.setText(mposResponseBean.getTrack2());
		terminalId.setText("TER: "+mposResponseBean.getLogicalTerminalId());
		batchNumber.setText("LOTE: "+mposResponseBean.getBatchNumber());
		ticketNumber.setText("REF: "+mposResponseBean.getTicketNumber());
		authorizationCode.setText("AP: "+mposResponseBean.getAuthorizationCode());
		transactionDate.setText("FECHA: "+mposResponseBean.getTransactionLocalDate());
		transactionTime.setText("HORA: "+mposResponseBean.getTransactionLocalTime());
		// The amount string is parsed as a float and reformatted with DECIMAL_FORMAT. A null value
		// throws NullPointerException and non-numeric text throws NumberFormatException, which
		// aborts onCreateView.
		amount.setText(mposResponseBean.getCurrencyLabel()+" "+Constants.DECIMAL_FORMAT.format(Float.parseFloat(mposResponseBean.getTransactionAmount())));
		
		// The host message is shown only for non-cancellations with non-empty text; otherwise its
		// view is hidden.
		if(mposResponseBean.getHostMessage()!=null && mposResponseBean.getHostMessage().length()>0 && !isCancellation)
			hostMessage.setText(mposResponseBean.getHostMessage());
		else
			hostMessage.setVisibility(View.GONE);
		
		// The version is wrapped in asterisks as the receipt footer line.
		version.setText("** MPOS "+mposResponseBean.getVersion()+" **");
	}


    //------- Listeners -------

    OnSingleClickListener emailClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // The email screen is added on top of the back stack, so going back returns to this
            // voucher.
            HistoryEmailFragment fragment = HistoryEmailFragment.newInstance();
            MPOSHelper.addFragmentToBackStack(getCurrentActivity(), fragment);
        }
    };

    /**
     * Finishing is delegated to the hosting activity, which decides how the sale result is
     * returned.
     */
    OnSingleClickListener successClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // Notificar a la actividad padre que se puede finalizar la transacción
            getCurrentActivity().onTransactionSuccessful();
        }
    };
}
