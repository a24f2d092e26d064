package pe.telteza.visanet.manager.provider;

/**
 * UI-thread error for any exception in the EMV sequence.
 */
class MPOSProviderMirivo$3$3 implements Runnable
{
	final MPOSProviderMirivo$3 emvTask;
	MPOSProviderMirivo$3$3(MPOSProviderMirivo$3 emvTask)
	{
		this.emvTask = emvTask;
	}
	public void run()
	{
		emvTask.emvCallback.onEMVFullError("No se pudo leer la tarjeta, intente de nuevo");
	}
}
