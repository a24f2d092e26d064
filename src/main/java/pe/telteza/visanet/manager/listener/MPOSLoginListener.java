/*
 * Login callbacks: success carries no data, while failure delivers an error.
 */
package pe.telteza.visanet.manager.listener;

import pe.telteza.visanet.manager.MPOSError;

public interface MPOSLoginListener {

	public void mPOSLoginSuccessful();
	public void mPOSLoginError(MPOSError mPOSError);
}
