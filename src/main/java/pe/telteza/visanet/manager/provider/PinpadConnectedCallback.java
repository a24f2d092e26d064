/*
 * Runs on the UI thread after a pinpad connects: it builds an MPOSPinpadData from the device
 * serial, the CPU serial and an id generated from the activity, then passes it to
 * onPinpadConnected.
 */
package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.DeviceInfo;

import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadData;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadConnectionInterface;

class PinpadConnectedCallback
	implements Runnable
{
	final DeviceInfo info;
	final FragmentActivity activity;
	final MPOSPinpadConnectionInterface connectionCallback;
	final MPOSProviderMirivo provider;

	PinpadConnectedCallback(MPOSProviderMirivo provider, DeviceInfo info, FragmentActivity activity, MPOSPinpadConnectionInterface connectionCallback)
	{
		this.provider = provider;
		this.info = info;
		this.activity = activity;
		this.connectionCallback = connectionCallback;
	}

	public void run() {
		MPOSPinpadData data = new MPOSPinpadData();
		data.setSerial(this.info.getDeviceSerialNumber());
		data.setCpuId(this.info.getCPUSerialNumber());
		// This id comes from MPOSHelper using the activity, not from the pinpad's DeviceInfo.
		data.setUniqueId(MPOSHelper.generateDeviceId(this.activity));
		this.connectionCallback.onPinpadConnected(data);
	}
}
