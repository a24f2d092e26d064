package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.external.mirivo.utils.HexUtil;

/**
 * Converts the KSN and PIN block to hex without spaces on the UI thread before storing them.
 */
class MPOSProviderMirivo$4$2$1 implements Runnable
{
	final byte[] ksn;
	final byte[] pinBlock;
	final MPOSProviderMirivo$4$2 pinListener;
	MPOSProviderMirivo$4$2$1(MPOSProviderMirivo$4$2 pinListener, byte[] ksn, byte[] pinBlock)
	{
		this.pinListener = pinListener;
		this.ksn = ksn;
		this.pinBlock = pinBlock;
	}
	public void run()
	{
		// Whitespace is removed because the hex conversion separates bytes with it.
		String hex_ksn = HexUtil.byteArrayToHexString(this.ksn).replaceAll("\\s+", "");
		pinListener.pinTask.provider.log("  DUKPT KSN received\n");
		String hex_pin = HexUtil.byteArrayToHexString(this.pinBlock).replaceAll("\\s+", "");
		pinListener.pinTask.provider.log("  ENCRTYPTED PIN received\n");
		pinListener.pinTask.transaction.setKsn(hex_ksn);
		pinListener.pinTask.transaction.setPinblock(hex_pin);
		pinListener.pinTask.pinCallback.onPinComplete();
	}
}
