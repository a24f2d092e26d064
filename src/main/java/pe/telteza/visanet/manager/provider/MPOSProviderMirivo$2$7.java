package pe.telteza.visanet.manager.provider;

/**
 * UI-thread report of error code 502 when even the abort screen could not be shown.
 */
class MPOSProviderMirivo$2$7 implements Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$7(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void run()
	{
		if (readTask.readingCallback != null)
			readTask.readingCallback.onPinpadError(502);
	}
}
