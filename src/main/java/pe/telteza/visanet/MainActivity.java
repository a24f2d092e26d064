/*
 * Sets up the demo screen for the payment session and routes its button handlers to the session.
 * onCreate builds one MPOSManagerSession that every other method reads, so it must run before any
 * click handler, result callback or teardown. The three click handlers start authorization,
 * cancellation and history, and each passes a listener that gets either a response bean or an
 * MPOSError. onActivityResult hands every result back to the session, and onDestroy disconnects
 * it.
 */
package pe.telteza.visanet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.listener.MPOSAuthorizationListener;
import pe.telteza.visanet.manager.listener.MPOSCancellationListener;
import pe.telteza.visanet.manager.listener.MPOSHistoryListener;

public class MainActivity extends Activity {

    public static final String STANDALONE_URL_VISA_MPOS = "https://devapps.payments.example/ecore.gateway/api/v1/transactions";
    public static final String STANDALONE_API_KEY       = "YOUR_API_KEY";
    MPOSManagerSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate ");
        setContentView(R.layout.activity_main);
        try {
            // These are static flags, so they affect every session in the process. They are set
            // before the session is built. With navigation-only on, ValidationCardFragment uses a
            // fixed sample card instead of reading the pinpad.
            MPOSSessionObject.IS_LOG_ENABLED = true;
            MPOSSessionObject.IS_ONLY_NAVIGATION = true;
            // If construction throws, the catch below only prints the trace and session stays
            // null.
            session = new MPOSManagerSession(this, STANDALONE_URL_VISA_MPOS, STANDALONE_API_KEY);
            session.setIsVoucherRequired(true);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The session is stored as a Serializable under the key "mpos", and onRestoreInstanceState
        // reads it back under the same key.
        outState.putSerializable("mpos", session );
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The cast only works if the stored value came from onSaveInstanceState under this same
        // key.
        session = (MPOSManagerSession) savedInstanceState.get("mpos" );
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        System.out.println("onActivityResult ");
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded whatever its requestCode, so the session decides which results
        // belong to it.
        session.parseResult(requestCode, resultCode, intent);
        }

    /**
     * The public (View) signature lets a layout onClick attribute call this handler. On success
     * the response bean's toString is shown in an alert, and on failure the error message is
     * shown.
     */
    public void clickAutorizar( View view ){
        session.authorize(this, 1.1f,"123", "user@shop.example", new MPOSAuthorizationListener() {

            @Override
            public void mPOSAuthorization(final MPOSResponseBean mposResponseBean) {
                System.out.println("mPOSAuthorizationmPOSAuthorizationmPOSAuthorization");
                MPOSHelper.showAlertDialog(MainActivity.this, mposResponseBean.toString());
            }

            @Override
            public void mPOSAuthorizationError(final MPOSError mposError) {
                System.out.println("mPOSAuthorizationErrormPOSAuthorizationErrormPOSAuthorizationError");
                System.out.println("error:  " + mposError.getMessage());
                MPOSHelper.showAlertDialog(MainActivity.this, mposError.getMessage());
            }
        });
    }
    public void clickAnular( View view ){
        // The listener only prints to standard output, so neither outcome changes the screen.
        session.cancellation(this, null, new MPOSCancellationListener() {

            @Override
            public void mPOSCancellation(MPOSResponseBean mposResponseBean) {
                System.out.println("mPOSCancellationmPOSCancellation");
            }

            @Override
            public void mPOSCancellationError(MPOSError mposError) {
                System.out.println("mPOSCancellationErrormPOSCancellationError");
            }
        });
    }

    public void clickReportes(View view){
        // A voucher received from history is shown in an alert, while a history error is only
        // printed.
        session.history(this, new MPOSHistoryListener() {
            @Override
            public void mPOSGetVoucher(final MPOSResponseBean mposResponseBean) {
                System.out.println("mPOSGetVouchermPOSGetVoucher");
                MPOSHelper.showAlertDialog(MainActivity.this, mposResponseBean.toString());
            }

            @Override
            public void mPOSHistoryError(MPOSError mposError) {
                System.out.println("history mposErrormposErrormposError");
            }

            @Override
            public void mPOSCancellationComplete(MPOSResponseBean mposResponseBean) {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where session construction failed in onCreate.
        if ( session != null ) {
            session.disconnect();
        }
    }
}
