package pe.telteza.visanet.manager.provider;

/**
 * UI-thread invalid-PIN message for any status other than 0, 9 or 18.
 */
class MPOSProviderMirivo$4$2$4 implements Runnable
{
	final MPOSProviderMirivo$4$2 pinListener;
	MPOSProviderMirivo$4$2$4(MPOSProviderMirivo$4$2 pinListener)
	{
		this.pinListener = pinListener;
	}
	public void run()
	{
		pinListener.pinTask.pinCallback.onPinError("Pin no válido");
	}
}
