package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.manager.Constants;

/**
 * UI-thread notice that the inserted card is not a valid EMV card and should be tried again.
 */
class MPOSProviderMirivo$2$2 implements Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$2(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void run()
	{
		if (readTask.readingCallback != null)
			readTask.readingCallback.onCardFinished(Constants.MESSAGE_PINPAD_TRY_AGAIN);
	}
}
