/*
 * Callback pair for a cancellation request: the response bean on success, or an error.
 */
package pe.telteza.visanet.manager.listener;

import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSResponseBean;

public interface MPOSCancellationListener {

	public void mPOSCancellation(MPOSResponseBean mPOSResponseBean);
	public void mPOSCancellationError(MPOSError mPOSError);
}
