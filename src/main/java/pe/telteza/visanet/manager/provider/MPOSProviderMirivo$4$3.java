package pe.telteza.visanet.manager.provider;

/**
 * UI-thread error 502 when the PIN task throws before or while waiting.
 */
class MPOSProviderMirivo$4$3 implements Runnable
{
	final MPOSProviderMirivo$4 pinTask;
	MPOSProviderMirivo$4$3(MPOSProviderMirivo$4 pinTask)
	{
		this.pinTask = pinTask;
	}
	public void run() {
		pinTask.pinCallback.onPinpadError(502);
	}
}
