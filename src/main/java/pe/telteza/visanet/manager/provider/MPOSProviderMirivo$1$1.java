package pe.telteza.visanet.manager.provider;

/**
 * UI-thread report of a connection error found before connecting: no Bluetooth (503), Bluetooth
 * off (508) or no paired pinpad (504).
 */
class MPOSProviderMirivo$1$1 implements Runnable
{
	final int errorCode;
	final MPOSProviderMirivo$1 connectTask;

	MPOSProviderMirivo$1$1(MPOSProviderMirivo$1 connectTask, int errorCode)
	{
		this.connectTask = connectTask;
		this.errorCode = errorCode;
	}

	public void run()
	{
		connectTask.connectionCallback.onPinpadConnectionError(errorCode);
	}
}
