package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadData;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadConnectionInterface;
import pe.telteza.visanet.manager.MPOSSessionObject;

/**
 * Background connection: connects the paired pinpad, sets its barcode listener and start screen,
 * and reports its identity or the error code to the UI thread.
 */
class ConnectPinpadTask
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSPinpadConnectionInterface connectionCallback;
	final MPOSProviderMirivo provider;

	ConnectPinpadTask(MPOSProviderMirivo provider, FragmentActivity activity, MPOSPinpadConnectionInterface connectionCallback)
	{
		this.provider = provider;
		this.activity = activity;
		this.connectionCallback = connectionCallback;
	}

	public void run()
	{
		// Navigation-only sessions report a sample pinpad without Bluetooth.
		if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
			this.activity.runOnUiThread(new SamplePinpadCallback(this));
			return;
		}

		provider.log("Connecting pinpad...");
		// connect blocks on the socket, which is why this runs off the UI thread; every outcome is
		// posted back with runOnUiThread.
		PinpadManager manager = PinpadManager.getInstance(activity);
		int error = manager.connect();
		if (error != 0) {
			provider.log("  Pinpad connection error " + error + "\n");
			// The code from connect reaches the callback unchanged.
			this.activity.runOnUiThread(new ConnectionErrorCallback(this, error));
			return;
		}

		try
		{
			// If another thread released the link, this is null and the next call throws into the
			// catch below.
			Pinpad pinpad = manager.getPinpad();
			pinpad.setBarcodeListener(new BarcodeLogger(provider, pinpad));
			DeviceInfo info = pinpad.getInformation();
			PinpadHelper.initScreen(pinpad);
			provider.log("  Pinpad connected: " + info.getDeviceSerialNumber() + "\n");
			// The device info is passed to the UI thread, which builds the pinpad data reported to
			// the caller.
			this.activity.runOnUiThread(new PinpadConnectedCallback(provider, info, activity, connectionCallback));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Released so getPinpad returns null and a half-set-up pinpad is not used later.
			manager.release();
			this.activity.runOnUiThread(new ConnectionFailedCallback(provider, connectionCallback));
		}
	}

	/**
	 * UI-thread report of the error code that PinpadManager.connect returns: no Bluetooth (503),
	 * Bluetooth off (508), no paired pinpad (504) or a failed connection (502).
	 */
	static class ConnectionErrorCallback implements Runnable
	{
		final int errorCode;
		final ConnectPinpadTask connectTask;

		ConnectionErrorCallback(ConnectPinpadTask connectTask, int errorCode)
		{
			this.connectTask = connectTask;
			this.errorCode = errorCode;
		}

		public void run()
		{
			connectTask.connectionCallback.onPinpadConnectionError(errorCode);
		}
	}

	/**
	 * Navigation-only result: a fixed sample pinpad, then the connection.
	 */
	static class SamplePinpadCallback implements Runnable
	{
		final ConnectPinpadTask connectTask;

		SamplePinpadCallback(ConnectPinpadTask connectTask)
		{
			this.connectTask = connectTask;
		}

		public void run()
		{
			MPOSPinpadData data = new MPOSPinpadData();
			// Only the unique id comes from the device; the serial and CPU id are fixed.
			data.setSerial("000000000");
			data.setCpuId("00000000");
			data.setUniqueId(MPOSHelper.generateDeviceId(connectTask.activity));
			connectTask.connectionCallback.onPinpadConnected(data);
		}
	}
}
