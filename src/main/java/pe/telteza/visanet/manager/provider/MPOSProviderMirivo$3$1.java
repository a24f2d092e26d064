package pe.telteza.visanet.manager.provider;

/**
 * Navigation-only result: fills fixed EMV tags and a fixed signature, then reports success.
 */
class MPOSProviderMirivo$3$1 implements Runnable
{
	final MPOSProviderMirivo$3 emvTask;
	MPOSProviderMirivo$3$1(MPOSProviderMirivo$3 emvTask)
	{
		this.emvTask = emvTask;
	}
	public void run() {
		emvTask.transaction.setTagsEmv("EMZ:234324");
		emvTask.transaction.setSign("3232");
		emvTask.emvCallback.onEMVFullGenerate();
	}
}
