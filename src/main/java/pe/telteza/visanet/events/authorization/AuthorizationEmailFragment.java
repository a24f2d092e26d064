package pe.telteza.visanet.events.authorization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.VoucherTransactionFragment;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment para el desplegar el menú para las opciones previas a la autorización como el correo electrónico
 */
public class AuthorizationEmailFragment extends MPOSParentFragment {

    TextView nextButton;
    EditText emailField;

    public static AuthorizationEmailFragment newInstance(){
        return new AuthorizationEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_authorization_email, container, false);
        nextButton = (TextView) view.findViewById(R.id.tvNext);
        emailField = (EditText) view.findViewById(R.id.etEmail);
        setupListeners();
        return view;
    }
    
	/**
	 * Validar el email ingresado por el usuario
     * Si el valor retornado es diferente de null quiere decir que existe un error de validación
     * y el texto es el mensaje a mostrar
	 */
	final String validateEmail(){
		String errorMessage = null;
		String textEmail = emailField.getText().toString();

		if(textEmail.length()>0 && !MPOSHelper.isValidEmail(textEmail)){
			errorMessage = "Debe ingresar un email válido";
		}
		return errorMessage;
	}

    //------ Listeners -------

    /**
     * Validar si se requiere el voucher o ya se pasa al siguiente paso
     */
    private void setupListeners(){
        // Pre-fills the field with the email passed to the activity and puts the cursor at the
        // end.
        final String email = getAuthorizationActivity().email;
        final MPOSResponseBean mposResponseBean = getAuthorizationActivity().mposResponseBean;
        /** Verificar que se haya ingresado previamente un correo electrónico y mostrarlo en el EditText correspondiente */
        if(email!=null && email.length()>0){
            emailField.setText(email);
            emailField.setSelection(emailField.getText().length());
        }

        // Credit always goes on to the signature. Debit shows the voucher only when the session
        // requires it, otherwise the transaction ends.
        if(!mposResponseBean.isDebit())
            nextButton.setOnClickListener(signatureListener);
        else if(MPOSSessionObject.isVoucherRequired())
            nextButton.setOnClickListener(voucherRequiredListener);
        else
            nextButton.setOnClickListener(skipVoucherListener);
    }


    /**
     * Listener cuando se requiere el voucher, asignar al MPOSResponseBean el email ingresado, y mostrar el voucher
     */
    OnSingleClickListener voucherRequiredListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            //Validación del Email
            String error = validateEmail();
            if(error != null)
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
            else{
                MPOSHelper.hideKeyboard(emailField, getCurrentActivity());
                // The email is stored before moving on, so the voucher send reads it from the
                // shared response bean.
                getAuthorizationActivity().mposResponseBean.setVoucherEmail(emailField.getText().toString());
                VoucherTransactionFragment fragment = VoucherTransactionFragment.newInstance(false);
                MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), fragment);
            }
        }
    };

    /**
     * Listener al presionar el botón skip voucher, asignar al MPOSResponseBean el email ingresado, y finalizar la transacción
     */
    OnSingleClickListener skipVoucherListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            //Validación del Email
            String error = validateEmail();
            if(error != null)
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
            else{
                MPOSHelper.hideKeyboard(emailField, getCurrentActivity());
                // No voucher is shown on this path; the email is still stored before the activity
                // is told the transaction succeeded.
                getAuthorizationActivity().mposResponseBean.setVoucherEmail(emailField.getText().toString());
                getAuthorizationActivity().onTransactionSuccessful();
            }
        }
    };

    /** Evento al presionar el botón para crédito, asignar al MPOSResponseBean el email ingresado, y mostrar el fragmento de firma */
    OnSingleClickListener signatureListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            //Validación del Email
            String error = validateEmail();
            if(error != null)
                MPOSHelper.showAlertDialog(getCurrentActivity(), error);
            else{
                MPOSHelper.hideKeyboard(emailField, getCurrentActivity());
                // Stored here as well so the email stays in the bean after the signature step.
                getAuthorizationActivity().mposResponseBean.setVoucherEmail(emailField.getText().toString());
                /** Para mostrar el siguiente fragmento */
                AuthorizationSignatureFragment fragment = AuthorizationSignatureFragment.newInstance();
                MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), fragment);
            }
        }
    };
}
