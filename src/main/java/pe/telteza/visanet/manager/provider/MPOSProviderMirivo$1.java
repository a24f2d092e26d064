package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadConnectionInterface;
import pe.telteza.visanet.manager.MPOSSessionObject;

/**
 * Background connection: connects the paired pinpad, sets its barcode listener and start screen,
 * and reports its identity or the error code to the UI thread.
 */
class MPOSProviderMirivo$1
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSPinpadConnectionInterface connectionCallback;
	final MPOSProviderMirivo provider;

	MPOSProviderMirivo$1(MPOSProviderMirivo provider, FragmentActivity activity, MPOSPinpadConnectionInterface connectionCallback)
	{
		this.provider = provider;
		this.activity = activity;
		this.connectionCallback = connectionCallback;
	}

	public void run()
	{
		// Navigation-only sessions report a sample pinpad without Bluetooth.
		if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
			this.activity.runOnUiThread(new MPOSProviderMirivo$1$2(this));
			return;
		}

		provider.log("Connecting pinpad...");
		PinpadManager manager = PinpadManager.getInstance(activity);
		int error = manager.connect();
		if (error == Constants.CODE_MPOS_MESSAGE_NO_PAIR) {
			this.activity.runOnUiThread(new MPOSProviderMirivo$8(provider, connectionCallback));
			return;
		}
		if (error != 0) {
			provider.log("  Pinpad connection error " + error + "\n");
			this.activity.runOnUiThread(new MPOSProviderMirivo$1$1(this, error));
			return;
		}

		try
		{
			Pinpad pinpad = manager.getPinpad();
			pinpad.setBarcodeListener(new MPOSProviderMirivo$6(provider, pinpad));
			DeviceInfo info = pinpad.getInformation();
			PinpadHelper.initScreen(pinpad);
			provider.log("  Pinpad connected: " + info.getDeviceSerialNumber() + "\n");
			this.activity.runOnUiThread(new MPOSProviderMirivo$7(provider, info, activity, connectionCallback));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			manager.release();
			this.activity.runOnUiThread(new MPOSProviderMirivo$8(provider, connectionCallback));
		}
	}
}
