package pe.telteza.visanet.manager.provider;

/**
 * UI-thread notice that the card read failed and should be retried.
 */
class MPOSProviderMirivo$2$6 implements Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$6(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void run() {
		if (readTask.readingCallback != null)
			readTask.readingCallback.onCardFinished("Intente de nuevo");
	}
}
