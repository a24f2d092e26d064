package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.manager.Constants;

/**
 * UI-thread notice that the swiped stripe could not be read and should be swiped again.
 */
class MPOSProviderMirivo$2$4 implements Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$4(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void run()
	{
		if (readTask.readingCallback != null)
			readTask.readingCallback.onCardFinished(Constants.MESSAGE_PINPAD_TRY_AGAIN);
	}
}
