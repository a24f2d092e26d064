/*
 * Collects a 4-character security code and a password typed twice, and checks them locally before
 * anything is sent. Taps on the next button go to InitializationPasswordNextClickListener, which
 * calls validate and only then calls the backend. Taps on the agreement text go to
 * InitializationPasswordTermsClickListener, which opens the terms screen. The input fields are
 * package-visible because the next listener reads them directly.
 */
package pe.telteza.visanet.events.initialization;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ShowInformationFragment;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * InitializationPasswordFragment registers the user's security code and password with the backend
 *
 */
public class InitializationPasswordFragment extends MPOSParentFragment {
    /**
     * Filled in onCreateView, so they are null until the view exists; the listeners read them only
     * on clicks.
     */
    EditText securityCodeInput, password1Input, password2Input;
    TextView agreementText;
    CheckBox termsCheckBox;
    /**
     * Both listeners are built during field setup and keep this fragment, so a click always acts
     * on the instance that owns the view.
     */
    OnSingleClickListener termsClickListener = new InitializationPasswordTermsClickListener(this);
    OnSingleClickListener nextClickListener = new InitializationPasswordNextClickListener(this);

    public static InitializationPasswordFragment newInstance() {
        InitializationPasswordFragment fragment = new InitializationPasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_initialization_password, container, false);
        super.createLoadingLayout(view);
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);

        termsCheckBox = (CheckBox) view.findViewById(R.id.checkButton);
        agreementText = (TextView) view.findViewById(R.id.tvAgreement);

        securityCodeInput = (EditText) view.findViewById(R.id.etSecurityCode);
        password1Input = (EditText) view.findViewById(R.id.etPassword1);
        password2Input = (EditText) view.findViewById(R.id.etPassword2);

        // ORs the underline flag into the existing paint flags so the text looks like a link
        // without losing other flags.
        agreementText.setPaintFlags(agreementText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Sets the text again as a plain String, which drops any styling spans the layout text
        // carried.
        agreementText.setText(agreementText.getText().toString());
        agreementText.setOnClickListener(termsClickListener);

        return view;
    }

    /**
     * Adds the terms screen with a fixed title and the msg_terms_condition string, using
     * MPOSHelper.addFragmentToBackStack.
     */
    public void showTermsAgreement() {
        ShowInformationFragment fragment = ShowInformationFragment.newInstance("Términos y Condiciones de Uso del Sistema (*)", getCurrentActivity().getString(R.string.msg_terms_condition));
        MPOSHelper.addFragmentToBackStack(getCurrentActivity(), fragment);
    }

    /**
     * Data validation
     *
     * @return the error message, or null if the data is valid
     */
    final String validate() {
        String message = null;
        // In navigation-only mode every check is skipped and the data counts as valid.
        if (MPOSSessionObject.IS_ONLY_NAVIGATION) return null;
        // Checks run in order and only the first failure is reported. For example, code "1234"
        // with password "abc12" fails the 6–8 length rule before the match or terms checks are
        // reached.
        if (securityCodeInput.getText().length() != 4) {
            message = "ID de seguridad debe tener 4 números";
        } else if (!(password1Input.getText().toString().length() >= 6 && password1Input.getText().toString().length() <= 8)) {
            message = "La contraseña debe contener mínimo 6 y máximo 8 caracteres";
        } else if (!MPOSHelper.isValidPassword(password1Input.getText().toString())) {
            message = "La contraseña debe contener letras y números";
        } else if (!password1Input.getText().toString().equals(password2Input.getText().toString())) {
            message = "Las contraseñas no coinciden";
        } else if (!termsCheckBox.isChecked()) {
            message = "Debe aceptar los términos y condiciones";
        }
        return message;
    }
}
