package pe.telteza.visanet.manager.provider;

import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadData;

/**
 * Navigation-only result: a fixed sample pinpad, then the connection.
 */
class MPOSProviderMirivo$1$2 implements Runnable
{
	final MPOSProviderMirivo$1 connectTask;

	MPOSProviderMirivo$1$2(MPOSProviderMirivo$1 connectTask)
	{
		this.connectTask = connectTask;
	}

	public void run()
	{
		MPOSPinpadData data = new MPOSPinpadData();
		data.setSerial("000000000");
		data.setCpuId("00000000");
		data.setUniqueId(MPOSHelper.generateDeviceId(connectTask.activity));
		connectTask.connectionCallback.onPinpadConnected(data);
	}
}
