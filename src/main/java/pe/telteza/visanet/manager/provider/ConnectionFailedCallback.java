/*
 * Packages a pinpad connection failure as a Runnable: when run, it reports the no-pair message
 * code to the stored connection callback.
 */
package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadConnectionInterface;

class ConnectionFailedCallback implements Runnable {
    final MPOSPinpadConnectionInterface connectionCallback;

    final MPOSProviderMirivo provider;

    /**
     * Both references are kept as given, with no null check; a null connectionCallback only fails
     * once run executes.
     */
    ConnectionFailedCallback(MPOSProviderMirivo provider,
            MPOSPinpadConnectionInterface connectionCallback) {
        this.provider = provider;
        this.connectionCallback = connectionCallback;
    }

    @Override
    public void run() {
        // Reports the pinpad connection failure with error code 502
        connectionCallback.onPinpadConnectionError(Constants.CODE_MPOS_MESSAGE_NO_PAIR);
    }
}
