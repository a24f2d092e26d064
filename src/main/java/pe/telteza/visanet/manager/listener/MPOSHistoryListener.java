/*
 * Callbacks for history actions: a voucher response, a completed cancellation response, or an
 * error shared by both.
 */
package pe.telteza.visanet.manager.listener;

import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSResponseBean;

public interface MPOSHistoryListener {

	public void mPOSGetVoucher(MPOSResponseBean mPOSResponseBean);
	public void mPOSCancellationComplete(MPOSResponseBean mPOSResponseBean);
	public void mPOSHistoryError(MPOSError mPOSError);
}
