/*
 * Callbacks for the outcome of linking a pinpad: success with the connected pinpad's data, or
 * failure with an MPOSError.
 */
package pe.telteza.visanet.events.linkTerminal;

import java.io.Serializable;

import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSPinpadData;

public interface LinkTerminalListener extends Serializable{

    void onLinkTerminalSuccessful(final MPOSPinpadData pinpadData);

    void onLinkTerminalError(MPOSError mPOSError);
}
