package pe.telteza.visanet.manager.provider;

/**
 * UI-thread cancel message sent when showing a PIN status fails.
 */
class MPOSProviderMirivo$4$2$2 implements Runnable
{
	final MPOSProviderMirivo$4$2 pinListener;
	MPOSProviderMirivo$4$2$2(MPOSProviderMirivo$4$2 pinListener)
	{
		this.pinListener = pinListener;
	}
	public void run()
	{
		pinListener.pinTask.pinCallback.onPinError("Operación cancelada");
	}
}
