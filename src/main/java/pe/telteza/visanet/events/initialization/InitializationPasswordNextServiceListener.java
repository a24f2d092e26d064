/*
 * Receives the reply to the password registration call and moves the flow on. Either reply first
 * hides the loading layout the click listener showed. A response opens the result screen, and an
 * error leaves the user on the password form with an alert.
 */
package pe.telteza.visanet.events.initialization;

import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;

/**
 * InitializationPasswordNextServiceListener Service Listener for the Password Service
 *
 */
class InitializationPasswordNextServiceListener implements MPOSConnection.ServiceManagerListener {
    final InitializationPasswordNextClickListener listener;

    InitializationPasswordNextServiceListener(InitializationPasswordNextClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both true and false lead to the result screen, which shows success or failure itself; the
     * password form is replaced, not kept.
     */
    public void handleResult(Boolean result) {
        listener.fragment.dismissLoadingLayout();
        InitializationResultFragment resultFragment = InitializationResultFragment.newInstance(result);
        MPOSHelper.replaceFragmentToBackStack(listener.fragment.getCurrentActivity(), resultFragment);
    }

    @Override
    public void onServiceError(String message) {
        listener.fragment.dismissLoadingLayout();
        // The backend's message is shown as given, and the form stays so the user can retry.
        MPOSHelper.showAlertDialog(listener.fragment.getCurrentActivity(), message);
    }

    @Override
    public void onServiceResponse(Object result) {
        // The response is cast directly to Boolean, so any other type throws ClassCastException.
        handleResult((Boolean) result);
    }
}
