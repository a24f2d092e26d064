/*
 * Callback pair for an authorization request: the response bean on success, or an error.
 */
package pe.telteza.visanet.manager.listener;

import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSResponseBean;

public interface MPOSAuthorizationListener {

	public void mPOSAuthorization(MPOSResponseBean mPOSResponseBean);
	public void mPOSAuthorizationError(MPOSError mPOSError);
}
