/*
 * Entry point for a host app. The constructor stores the server URL and key in static fields of
 * MPOSConnection and turns the voucher flag off. Each launch method packs its inputs into a
 * Bundle, starts a screen with startActivityForResult under a request code for that operation, and
 * remembers the listener. parseResult, fed from the host's onActivityResult, routes the returned
 * bean or MPOSError to that listener. Settings live in static or singleton objects, so the latest
 * constructor call applies to every session, and disconnect tears down the pinpad link and empties
 * the shared session object.
 */
package pe.telteza.visanet.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import pe.telteza.visanet.events.authorization.AuthorizationActivity;
import pe.telteza.visanet.events.cancellation.CancellationActivity;
import pe.telteza.visanet.events.history.HistoryActivity;
import pe.telteza.visanet.events.login.LoginActivity;
import pe.telteza.visanet.manager.listener.MPOSAuthorizationListener;
import pe.telteza.visanet.manager.listener.MPOSCancellationListener;
import pe.telteza.visanet.manager.listener.MPOSHistoryListener;
import pe.telteza.visanet.manager.listener.MPOSLoginListener;

public class MPOSManagerSession implements Serializable {

    /**
     * Each listener field is overwritten by its launch method, so only the most recent caller of
     * an operation hears its result in parseResult.
     */
    private MPOSAuthorizationListener authorizationListener;
    private MPOSCancellationListener cancellationListener;
    private MPOSHistoryListener historyListener;
    private MPOSLoginListener loginListener;

    private Activity activity;

    public MPOSManagerSession(Context context, String urlServer, String apiKey) {

        // A null URL or key throws a checked Exception that the catch passes through
        // rethrowUnchecked. Callers therefore receive that java.lang.Exception and its message
        // even though the constructor declares no throws clause.
        try {
            if (urlServer == null) {
                throw new Exception("Debe especificar la URL");
            }

            if (apiKey == null) {
                throw new Exception("Debe especificar el Api Key");
            }

            // These are static, so a second session built with other values replaces them for
            // every existing session too.
            MPOSConnection.URL_VISA_MPOS = urlServer;
            MPOSConnection.API_KEY = apiKey;
            // Every construction resets the shared voucher flag to false, overriding the true
            // default in MPOSSessionObject.
            setIsVoucherRequired(false);

        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    public void setIsVoucherRequired(boolean isVoucherRequired) {
        // Called only to create the singleton if none exists. The flag itself is static and is set
        // either way.
        MPOSSessionObject.getInstance();
        MPOSSessionObject.setIsVoucherRequired(isVoucherRequired);
    }

    public void disconnect() {
        // getInstance builds a manager when none exists, so this creates one even if no pinpad was
        // ever connected.
        MPOSPinpadManager mPOSPinpadManager = MPOSPinpadManager.getInstance();
        if (mPOSPinpadManager != null) {
            mPOSPinpadManager.disconnect();
        }

        // getSessionObject does not create an object and returns null before first use or after a
        // clear. clear nulls the singleton, so the next getInstance starts fresh.
        MPOSSessionObject mPOSSessionObject = MPOSSessionObject.getSessionObject();
        if (mPOSSessionObject != null) {
            mPOSSessionObject.clear();
        }
    }

    /**
     * The amount, reference and email go into the bundle unchecked. The library flag set to true
     * is what separates this from authorizeStandAlone.
     */
    public void authorize(Activity activity, float amount, String merchantReferenceNumber, String email, MPOSAuthorizationListener authorizationListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, AuthorizationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putFloat(Constants.PARAM_AMOUNT, amount);
        bundle.putString(Constants.PARAM_EMAIL, email);
        bundle.putBoolean(Constants.PARAM_IS_FROM_LIBRARY, true);
        bundle.putString(Constants.PARAM_MERCHANT_REFERENCE_NUMBER, merchantReferenceNumber);

        this.authorizationListener = authorizationListener;

        intent.putExtras(bundle);
        // The result reaches the host activity's onActivityResult, which must pass it to
        // parseResult, where this request code picks the authorization branch.
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_AUTHORIZATION);
    }

    public void authorizeStandAlone(Activity activity, MPOSAuthorizationListener authorizationListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, AuthorizationActivity.class);
        Bundle bundle = new Bundle();
        // Only the library flag, set to false, is sent, with no amount, email or reference.
        bundle.putBoolean(Constants.PARAM_IS_FROM_LIBRARY, false);

        this.authorizationListener = authorizationListener;

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_AUTHORIZATION);
    }

    public void cancellation(Activity activity, String ticketNumber, MPOSCancellationListener cancellationListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, CancellationActivity.class);
        Bundle bundle = new Bundle();
        // The ticket number is the only extra and is put as given, null included.
        bundle.putString(Constants.PARAM_TICKET_NUMBER, ticketNumber);

        this.cancellationListener = cancellationListener;

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_CANCELLATION);
    }

    public void history(Activity activity, MPOSHistoryListener historyListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, HistoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.PARAM_IS_FROM_LIBRARY, true);

        this.historyListener = historyListener;

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_HISTORY);
    }

    public void historyStandAlone(Activity activity, MPOSHistoryListener historyListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, HistoryActivity.class);
        Bundle bundle = new Bundle();
        this.historyListener = historyListener;

        // The bundle stays empty: unlike history, no library flag is put, so the key is absent
        // rather than false.
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_HISTORY);
    }

    public void login(Activity activity, MPOSLoginListener loginListener) {
        this.activity = activity;
        Intent intent = new Intent(activity, LoginActivity.class);
        Bundle bundle = new Bundle();
        this.loginListener = loginListener;

        // Login sends no extras, and its success comes back to parseResult with no payload.
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, Constants.MPOS_EVENT_LOGIN);
    }

    /**
     * Must be called from the host activity's onActivityResult. Result code 1 means success; any
     * other code, including a user cancel, is read as an error. Unknown request codes are ignored,
     * and a listener left null just drops the result.
     */
    public void parseResult(int requestCode, int resultCode, Intent data) {
        // A screen closed without a result hands back no intent: that is reported as the cancel
        // error 507, as the screens themselves report a cancel.
        if (data == null) {
            // If a screen returns the OK code with no intent, this substitute has no response
            // bean, so the success listener receives null.
            MPOSError error = new MPOSError();
            error.setErrorCode(Constants.CODE_MPOS_MESSAGE_CANCEL);
            data = new Intent().putExtra(Constants.PARAM_ERROR, error);
        }
        // Success reads PARAM_MPOS_RESPONSE and any other code reads PARAM_ERROR; cancellation and
        // history repeat this pattern.
        if (requestCode == Constants.MPOS_EVENT_AUTHORIZATION) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                //OK
                MPOSResponseBean mPOSResponseBean = (MPOSResponseBean) data.getSerializableExtra(Constants.PARAM_MPOS_RESPONSE);
                if (authorizationListener != null) {
                    authorizationListener.mPOSAuthorization(mPOSResponseBean);
                }
            } else {
                MPOSError mPOSResponseError = (MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR);
                if (authorizationListener != null) {
                    authorizationListener.mPOSAuthorizationError(mPOSResponseError);
                }
            }

        } else if (requestCode == Constants.MPOS_EVENT_CANCELLATION) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                //OK
                MPOSResponseBean mPOSResponseBean = (MPOSResponseBean) data.getSerializableExtra(Constants.PARAM_MPOS_RESPONSE);
                if (cancellationListener != null) {
                    cancellationListener.mPOSCancellation(mPOSResponseBean);
                }
            } else {
                MPOSError mPOSResponseError = (MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR);
                if (cancellationListener != null) {
                    cancellationListener.mPOSCancellationError(mPOSResponseError);
                }
            }

        } else if (requestCode == Constants.MPOS_EVENT_HISTORY) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                //OK
                MPOSResponseBean mPOSResponseBean = (MPOSResponseBean) data.getSerializableExtra(Constants.PARAM_MPOS_RESPONSE);
                if (historyListener != null) {
                    historyListener.mPOSGetVoucher(mPOSResponseBean);
                }
            } else {
                MPOSError mPOSResponseError = (MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR);
                if (historyListener != null) {
                    historyListener.mPOSHistoryError(mPOSResponseError);
                }
            }

        } else if (requestCode == Constants.MPOS_EVENT_LOGIN) {
            if (resultCode == Constants.RESULT_CODE_OK) {
                //OK
                if (loginListener != null) {
                    loginListener.mPOSLoginSuccessful();
                }
            } else {
                MPOSError mPOSResponseError = (MPOSError) data.getSerializableExtra(Constants.PARAM_ERROR);
                if (loginListener != null) {
                    loginListener.mPOSLoginError(mPOSResponseError);
                }
            }

        }

    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. At
        // the call site T is inferred as RuntimeException, which lets a checked exception escape
        // undeclared, and the return type lets callers write throw so the compiler sees that path
        // end.
        throw (T) thrown;
    }
}
