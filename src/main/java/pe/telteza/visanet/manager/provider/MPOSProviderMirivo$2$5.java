package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.manager.MPOSTransaction;

/**
 * Posts a finished card read to the UI thread; the transaction is dropped if the read was
 * interrupted meanwhile.
 */
class MPOSProviderMirivo$2$5 implements Runnable
{
	final MPOSTransaction transaction;
	final MPOSProviderMirivo$2 readTask;

	MPOSProviderMirivo$2$5(MPOSProviderMirivo$2 readTask, MPOSTransaction transaction)
	{
		this.readTask = readTask;
	    this.transaction = transaction;
	}

	public void run() {
		// Checked again on the UI thread because an interrupt can arrive after this task was
		// queued.
		if (!readTask.provider.isInterrupted)
			readTask.readingCallback.onCardReadWithCapture(this.transaction);
	}
}
