package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadPinInterface;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;

/**
 * Starts asynchronous PIN entry on the pinpad and blocks this thread until the listener notifies.
 */
class MPOSProviderMirivo$4
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSTransaction transaction;
	final MPOSPinpadPinInterface pinCallback;
	final String prefix;
	final MPOSProviderMirivo provider;
	MPOSProviderMirivo$4(MPOSProviderMirivo provider, FragmentActivity activity, MPOSTransaction transaction, MPOSPinpadPinInterface pinCallback, String prefix)
	{
		this.provider = provider;
		this.activity = activity;
		this.transaction = transaction;
		this.pinCallback = pinCallback;
		this.prefix = prefix;
	}

	public void run() {
		try
		{
          // Navigation mode waits two seconds to stand in for PIN entry, then reports fixed
          // values.
          if (MPOSSessionObject.IS_ONLY_NAVIGATION){
            try
            {
              Thread.sleep(2000L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            this.activity.runOnUiThread(new MPOSProviderMirivo$4$1(this));
            return;
          }
          
			int[] result = new int[] { 0 };


			Pinpad pinpad = PinpadManager.getInstance(null).getPinpad();

			PinpadHelper.clearScreen(pinpad);
			PinpadHelper.initScreen(pinpad);

			// Header is the prefix followed by the formatted amount, shown above the PIN prompt.
			String pinHeader = this.prefix + "" + Constants.DECIMAL_FORMAT.format(this.transaction.getAmount());
			// The padding built here is never used, and a header longer than 20 gives a negative
			// count and no spaces.
			int whiteSpaces = 20 - pinHeader.length();
			String temp = "";
			for (int i = 0; i < whiteSpaces; i++){
				temp = temp + " ";
			}

			// Block until the PIN entry listener signals completion. The lock is taken before the
			// entry starts, so the listener cannot notify before this thread waits.
			synchronized (result) {
				// A 30 is passed here alongside the prompt and the listener that ends the wait.
				pinpad.uiEnterPinAsync(0, 1, 30, '*', pinHeader + "\nIngrese su PIN:", new MPOSProviderMirivo$4$2(this, result, pinpad));
				try {
					result.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			provider.log("error message: " + e.getMessage());
			this.activity.runOnUiThread(new MPOSProviderMirivo$4$3(this));
			e.printStackTrace();
		} 
	}
}
