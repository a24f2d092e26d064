package pe.telteza.visanet.manager.provider;

/**
 * UI-thread cancel message for PIN entry status 18.
 */
class MPOSProviderMirivo$4$2$5 implements Runnable
{
	final MPOSProviderMirivo$4$2 pinListener;
	MPOSProviderMirivo$4$2$5(MPOSProviderMirivo$4$2 pinListener)
	{
		this.pinListener = pinListener;
	}
	public void run()
	{
		pinListener.pinTask.pinCallback.onPinError("Operación cancelada");
	}
}
