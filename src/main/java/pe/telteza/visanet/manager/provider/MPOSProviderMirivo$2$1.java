package pe.telteza.visanet.manager.provider;

import com.mirivo.pinpad.Pinpad;

/**
 * Smart-card listener of the card read: a removed card is reported to the UI thread.
 */
class MPOSProviderMirivo$2$1 implements Pinpad.SmartCardListener, Runnable
{
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$1(MPOSProviderMirivo$2 readTask)
	{
		this.readTask = readTask;
	}

	public void onSmartCardChanged(boolean inserted)
	{
		if (!inserted) {
			readTask.provider.log("  Smart card removed\n");
			readTask.activity.runOnUiThread(this);
		}
	}

	public void run()
	{
		if (readTask.readingCallback != null)
			readTask.readingCallback.onCardRemoved();
	}
}
