package pe.telteza.visanet.manager.provider;

/**
 * UI-thread notice that a chip card was found and is being read.
 */
class MPOSProviderMirivo$2$3 implements Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$3(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void run()
	{
		if (readTask.readingCallback != null)
			readTask.readingCallback.onStartReadingSmartCard();
	}
}
