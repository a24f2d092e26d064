package pe.telteza.visanet.events.authorization;

import android.os.Bundle;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.ValidationCardFragment;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.view.MPOSParentActivity;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Actividad que contendrá la validación en sí
 */
public class AuthorizationActivity extends MPOSParentActivity {
    String merchantReferenceNumber, email, responseMessage;
    float amount;
    boolean isFromLibrary;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_visanet_authorization);
        super.onCreate(savedInstanceState);

        validatePinpad();
        if (getIntent()!=null){
            /** Obtenemos el correo original */
            email = getIntent().getStringExtra(Constants.PARAM_EMAIL);
            // A missing amount gives -1, and only positive amounts are rounded; zero or negative
            // values are kept as they are.
            amount = getIntent().getFloatExtra(Constants.PARAM_AMOUNT, -1);
            if(amount>0)
                amount = MPOSHelper.round(amount);
            /** Bandera que indica el origen del pago, por defecto será falso */
            isFromLibrary = getIntent().getBooleanExtra(Constants.PARAM_IS_FROM_LIBRARY, false);
            merchantReferenceNumber = getIntent().getStringExtra(Constants.PARAM_MERCHANT_REFERENCE_NUMBER);
        }

    }

    @Override
    protected void onPinpadReady() {
        super.onPinpadReady();

        /** Finalizado, mostrar el siguiente fragmento */
        AuthorizationFragment fragment = AuthorizationFragment.newInstance();
        MPOSHelper.replaceFragmentToBackStack(this, fragment);
    }

    /**
     * Ends the sale from its status screen, returning the response as a finished sale does.
     */
    public void onTransactionWithVoucher(MPOSResponseBean mposResponseBean, String message) {
        this.mposResponseBean = mposResponseBean;
        onTransactionSuccessful();
    }

    @Override
    public void onBackPressed() {
        /** Cancelar la transacción al presionar el BackButton durante la lectura de la tarjeta */
        final MPOSParentFragment fragment = (MPOSParentFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back is acted on only during card reading or authorization and while no loading layout
        // shows; elsewhere it is ignored, since super is never called.
        if(fragment!=null && !fragment.isLoadingVisible() && (fragment instanceof ValidationCardFragment || fragment instanceof AuthorizationFragment)){

            // Card reading stops before the cancel is reported, so the pinpad is not left reading.
            MPOSPinpadManager.getInstance().stopReadingCard();
            onTransactionCancel();
        }
    }
}
