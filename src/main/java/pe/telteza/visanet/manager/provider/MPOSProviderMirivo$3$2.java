package pe.telteza.visanet.manager.provider;

/**
 * UI-thread success callback after the real EMV data is stored in the transaction.
 */
class MPOSProviderMirivo$3$2 implements Runnable
{
	final MPOSProviderMirivo$3 emvTask;
	MPOSProviderMirivo$3$2(MPOSProviderMirivo$3 emvTask)
	{
		this.emvTask = emvTask;
	}
	public void run()
	{
		emvTask.emvCallback.onEMVFullGenerate();
	}
}
