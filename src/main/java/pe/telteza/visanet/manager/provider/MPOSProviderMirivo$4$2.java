package pe.telteza.visanet.manager.provider;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.Pinpad.PINEntryCompleteListener;

import pe.telteza.visanet.external.mirivo.PinpadHelper;

/**
 * Handles the end of PIN entry and wakes the thread blocked in the PIN task.
 */
class MPOSProviderMirivo$4$2 implements Pinpad.PINEntryCompleteListener
{
	final int[] result;
	final Pinpad pinpad;
	final MPOSProviderMirivo$4 pinTask;

	MPOSProviderMirivo$4$2(MPOSProviderMirivo$4 pinTask, int[] result, Pinpad pinpad)
	{
		this.pinTask = pinTask;
		this.result = result;
		this.pinpad = pinpad;
	}
	public void onPINEntryComplete(int status) {
		// The status is stored before notify so the waiting thread can read it.
		result[0] = status;
		pinTask.provider.log(":: pin code : "+status);
		pinTask.provider.log("onPINEntryComplete");
		// On success, a failure to fetch the KSN or PIN block is reported as pinpad error 502.
		if (status == 0) {
			try {
				byte[] ksn = pinpad.dukptGenerateKeyOnline(0);
				byte[] pinBlock = pinpad.uiVerifyPINOnline(2, 5, new byte[16], 0, null);
              PinpadHelper.showBusy(pinpad);
              pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$2$1(this, ksn, pinBlock));
              } catch (Exception e) {
				e.printStackTrace();
				pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$3(pinTask));
			} 
		}else{
          try {
              if (status == 18) {
                PinpadHelper.showTemporalMessage(pinpad, "Operacion cancelada");
                pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$2$2(this));
              } else if (status == 9) {
                pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$2$3(this));
              } else {
                PinpadHelper.showTemporalMessage(pinpad, "Pin no válido");
                pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$2$4(this));
              }
		  } catch (Exception e) {
              e.printStackTrace();
              pinTask.activity.runOnUiThread(new MPOSProviderMirivo$4$2$5(this));
          } 
        }
	  
      // Wake up the thread waiting for the PIN entry to finish
      synchronized (result) {
		// Reached on every path, so the waiting thread is never left blocked by this listener.
		result.notify();
	  }
	}
}
