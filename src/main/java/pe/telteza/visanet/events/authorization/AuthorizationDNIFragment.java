/*
 * Collects the customer's document number before showing a sale voucher. The click listener checks
 * the input with MPOSHelper.validateDNI. Only a valid value is stored on the authorization
 * activity's response bean and leads to the voucher screen; otherwise an alert appears and the
 * user stays here. onCreateView turns the activity into a floating dialog before inflating the
 * form.
 */
package pe.telteza.visanet.events.authorization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.VoucherTransactionFragment;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment para el desplegar el menú para las opciones previas a la autorización como DNI
 */
public class AuthorizationDNIFragment extends MPOSParentFragment {

    EditText dniField;

    /** Evento Listener al presionar el botón next */
    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

            //Validación del número de DNI
            final String dni = dniField.getText().toString();
            if(MPOSHelper.validateDNI(dni)){
                MPOSHelper.hideKeyboard(dniField, getCurrentActivity());
                // The DNI must be stored before the voucher is created, because its fillVoucher
                // reads getVoucherDni to print the "DOC: " line.
                getAuthorizationActivity().mposResponseBean.setVoucherDni(dni);
                // The false argument means a sale rather than a cancellation, and this overload
                // also means the voucher is sent as soon as it is shown.
                VoucherTransactionFragment fragment = VoucherTransactionFragment.newInstance(false);
                MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), fragment);
            }
            else {
                MPOSHelper.showAlertDialog(getCurrentActivity(), "Debe ingresar un número de documento válido");
            }
        }
    };

    public static AuthorizationDNIFragment newInstance(){
        return new AuthorizationDNIFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MPOSHelper.makeFloatingDialog(getCurrentActivity());
        View view = inflater.inflate(R.layout.fragment_visanet_authorization_dni, container, false);
        dniField = (EditText) view.findViewById(R.id.etDNI);
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);
        return view;
    }
}
