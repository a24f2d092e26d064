/*
 * Handles the terminal check started by the success result screen. A response stores the returned
 * merchant in the session. Both outcomes hide the loading layout.
 */
package pe.telteza.visanet.events.initialization;

import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSSessionObject;

/**
 * InitializationResultServiceListener Listener for the terminal check service
 *
 */

class InitializationResultServiceListener implements MPOSConnection.ServiceManagerListener {
    final InitializationResultFragment fragment;

    InitializationResultServiceListener(InitializationResultFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The response is cast to MPOSMerchant, so another type throws ClassCastException before
     * loading is dismissed.
     */
    public void onMerchantReceived(MPOSMerchant merchant) {
        fragment.dismissLoadingLayout();
        MPOSSessionObject.getInstance().setMposMerchant(merchant);
    }

    @Override
    public void onServiceError(String message) {
        fragment.dismissLoadingLayout();
    }

    @Override
    public void onServiceResponse(Object response) {
        onMerchantReceived((MPOSMerchant) response);
    }
}
