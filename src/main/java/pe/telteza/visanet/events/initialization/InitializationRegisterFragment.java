/*
 * Collects the pinpad serial, merchant code and document number for merchant registration, and
 * validates them locally. The next button goes to InitializationRegisterNextClickListener, which
 * calls validate and then the backend. The fields are package-visible so that listener can read
 * the merchant and document values.
 */
package pe.telteza.visanet.events.initialization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * InitializationRegisterFragment validates Merchant with the BackEnd
 *
 */
public class InitializationRegisterFragment extends MPOSParentFragment {
    /**
     * Bound in onCreateView; serialInput is only compared locally, while the other two are sent to
     * the backend.
     */
    EditText serialInput, merchantInput, dniInput;
    OnSingleClickListener nextClickListener = new InitializationRegisterNextClickListener(this);

    public static InitializationRegisterFragment newInstance() {
        InitializationRegisterFragment fragment = new InitializationRegisterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visanet_initialization_register, container, false);
        super.createLoadingLayout(view);
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);

        serialInput = (EditText) view.findViewById(R.id.etSerial);
        merchantInput = (EditText) view.findViewById(R.id.etMerchant);
        dniInput = (EditText) view.findViewById(R.id.etDNI);

        return view;
    }

    /**
     * Business validations for the Initialization Registration
     *
     * @return the error message, or null if the data is valid
     */

    final String validate() {
        String message = null;
        // Navigation-only mode skips all checks.
        if (MPOSSessionObject.IS_ONLY_NAVIGATION) return null;
        String DNI = dniInput.getText().toString();
        // The serial of the pinpad already linked in the session is what the typed serial must
        // match.
        String serial = MPOSSessionObject.getInstance().getMposPinpadData().getSerial();
        // First failing check wins: length, then match with the linked pinpad, then merchant
        // length, then the document check.
        if (serialInput.getText().length() != 9) {
            message = "Número de serie del Pinpad debe tener 9 números";
        } else if (!serialInput.getText().toString().equalsIgnoreCase(serial)) {
            message = "Número de serie del Pinpad debe ser igual al número del Pinpad vinculado";
        } else if (merchantInput.getText().length() != 9) {
            message = "Código de comercio debe tener 9 números";
        } else if (!MPOSHelper.validateDNI(DNI)) {
            message = "Número de documento incorrecto";
        }
        return message;
    }
}
