package pe.telteza.visanet.manager.provider;

/**
 * UI-thread timeout message for PIN entry status 9.
 */
class MPOSProviderMirivo$4$2$3 implements Runnable
{
	final MPOSProviderMirivo$4$2 pinListener;
	MPOSProviderMirivo$4$2$3(MPOSProviderMirivo$4$2 pinListener)
	{
		this.pinListener = pinListener;
	}
	public void run()
	{
		pinListener.pinTask.pinCallback.onPinError("Tiempo de espera terminado, intente de nuevo");
	}
}
