package pe.telteza.visanet.manager.provider;

/**
 * Navigation-only result: fixed KSN and PIN block, then PIN completion.
 */
class MPOSProviderMirivo$4$1 implements Runnable
{
	final MPOSProviderMirivo$4 pinTask;
	MPOSProviderMirivo$4$1(MPOSProviderMirivo$4 pinTask)
	{
		this.pinTask = pinTask;
	}
	public void run()
	{
		pinTask.transaction.setKsn("23");
		pinTask.transaction.setPinblock("3333");
		pinTask.pinCallback.onPinComplete();
	}
}
