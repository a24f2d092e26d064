/*
 * Asks the cardholder for a PIN on the connected pinpad and delivers the outcome on the UI thread.
 * run starts an asynchronous PIN entry and blocks its own thread until PinEntryListener runs; the
 * listener fetches the KSN and encrypted PIN block or chooses an error text, posts one of the
 * nested callbacks through the activity, then notifies. The callbacks either write hex values into
 * the shared MPOSTransaction or call onPinError or onPinpadError on the caller's
 * MPOSPinpadPinInterface. Navigation-only sessions skip the pinpad and report sample values after
 * two seconds.
 */
package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadPinInterface;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;

class EnterPinTask
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSTransaction transaction;
	final MPOSPinpadPinInterface pinCallback;
	/**
	 * Text placed before the amount in the prompt's header; enterPin passes the currency label
	 * here.
	 */
	final String prefix;
	final MPOSProviderMirivo provider;
	EnterPinTask(MPOSProviderMirivo provider, FragmentActivity activity, MPOSTransaction transaction, MPOSPinpadPinInterface pinCallback, String prefix)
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
          if (MPOSSessionObject.IS_ONLY_NAVIGATION){
            try
            {
              Thread.sleep(2000L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            // The sample path sets fixed KSN and PIN block values and completes without touching
            // the pinpad.
            this.activity.runOnUiThread(new SamplePinCallback(this));
            return;
          }
          
			// A one-element array that serves both as the monitor run waits on and as the slot
			// where the listener stores the entry status.
			int[] result = new int[] { 0 };


			// getInstance needs no context after the first call. With no pinpad connected,
			// getPinpad gives null, clearScreen then throws, and the catch below reports pinpad
			// error 502.
			Pinpad pinpad = PinpadManager.getInstance(null).getPinpad();

			PinpadHelper.clearScreen(pinpad);
			PinpadHelper.initScreen(pinpad);

			String pinHeader = this.prefix + Constants.DECIMAL_FORMAT.format(this.transaction.getAmount());
			int whiteSpaces = 20 - pinHeader.length();
			String temp = "";
			for (int i = 0; i < whiteSpaces; i++){
				temp = temp + " ";
			}

			// Block until the PIN entry listener signals completion. The lock is taken before the
			// entry starts, so the listener cannot notify before this thread waits.
			synchronized (result) {
				// The prompt shows the prefix and amount on its first line and the PIN request on
				// the second.
				pinpad.uiEnterPinAsync(0, 1, 30, '*', pinHeader + "\nIngrese su PIN:", new PinEntryListener(this, result, pinpad));
				try {
					// An interrupt is only printed; run then returns without posting anything
					// itself.
					result.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any failure before or while starting the entry reaches the caller as onPinpadError
			// with code 502.
			provider.log("error message: " + e.getMessage());
			this.activity.runOnUiThread(new PinpadErrorCallback(this));
			e.printStackTrace();
		} 
	}

	static class SamplePinCallback implements Runnable
	{
		final EnterPinTask pinTask;
		SamplePinCallback(EnterPinTask pinTask)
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

	static class PinEntryListener implements Pinpad.PINEntryCompleteListener
	{
		final int[] result;
		final Pinpad pinpad;
		final EnterPinTask pinTask;

		PinEntryListener(EnterPinTask pinTask, int[] result, Pinpad pinpad)
		{
			this.pinTask = pinTask;
			this.result = result;
			this.pinpad = pinpad;
		}
		/**
		 * Status 0 is success, 18 is treated as a cancel and 9 as a timeout; every other status is
		 * reported as an invalid PIN.
		 */
		public void onPINEntryComplete(int status) {
			result[0] = status;
			pinTask.provider.log(":: pin code : "+status);
			pinTask.provider.log("onPINEntryComplete");
			// On success, a failure to fetch the KSN or PIN block is reported as pinpad error 502.
			if (status == 0) {
				try {
					byte[] ksn = pinpad.dukptGenerateKeyOnline(0);
					byte[] pinBlock = pinpad.uiVerifyPINOnline(2, 5, new byte[16], 0, null);
	              PinpadHelper.showBusy(pinpad);
	              pinTask.activity.runOnUiThread(new PinBlockCallback(this, ksn, pinBlock));
	              } catch (Exception e) {
					e.printStackTrace();
					pinTask.activity.runOnUiThread(new PinpadErrorCallback(pinTask));
				} 
			}else{
	          try {
	              if (status == 18) {
	                // showTemporalMessage sleeps two seconds and restores the start screen before
	                // returning, so the cancel report reaches the UI only after that delay.
	                PinpadHelper.showTemporalMessage(pinpad, "Operacion cancelada");
	                pinTask.activity.runOnUiThread(new PinCancelledCallback(this));
	              } else if (status == 9) {
	                // A timeout shows nothing on the pinpad and is reported at once.
	                pinTask.activity.runOnUiThread(new PinTimeoutCallback(this));
	              } else {
	                PinpadHelper.showTemporalMessage(pinpad, "Pin no válido");
	                pinTask.activity.runOnUiThread(new InvalidPinCallback(this));
	              }
			  } catch (Exception e) {
	              e.printStackTrace();
	              // If showing the pinpad message fails, the caller gets the cancel text whatever
	              // the status was.
	              pinTask.activity.runOnUiThread(new PinMessageErrorCallback(this));
	          } 
	        }

	      // Wake up the thread waiting for the PIN entry to finish
	      synchronized (result) {
			result.notify();
		  }
		}

		static class PinBlockCallback implements Runnable
		{
			final byte[] ksn;
			final byte[] pinBlock;
			final PinEntryListener pinListener;
			PinBlockCallback(PinEntryListener pinListener, byte[] ksn, byte[] pinBlock)
			{
				this.pinListener = pinListener;
				this.ksn = ksn;
				this.pinBlock = pinBlock;
			}
			public void run()
			{
				// Bytes become contiguous uppercase hex: {0x3B, 0x00} gives "3B 00", and stripping
				// whitespace leaves "3B00".
				String hex_ksn = HexUtil.byteArrayToHexString(this.ksn).replaceAll("\\s+", "");
				pinListener.pinTask.provider.log("  DUKPT KSN received\n");
				String hex_pin = HexUtil.byteArrayToHexString(this.pinBlock).replaceAll("\\s+", "");
				pinListener.pinTask.provider.log("  ENCRTYPTED PIN received\n");
				// Both values are stored before onPinComplete, so the caller can read them from
				// the transaction when notified.
				pinListener.pinTask.transaction.setKsn(hex_ksn);
				pinListener.pinTask.transaction.setPinblock(hex_pin);
				pinListener.pinTask.pinCallback.onPinComplete();
			}
		}

		static class PinCancelledCallback implements Runnable
		{
			final PinEntryListener pinListener;
			PinCancelledCallback(PinEntryListener pinListener)
			{
				this.pinListener = pinListener;
			}
			public void run()
			{
				pinListener.pinTask.pinCallback.onPinError("Operación cancelada");
			}
		}

		static class PinTimeoutCallback implements Runnable
		{
			final PinEntryListener pinListener;
			PinTimeoutCallback(PinEntryListener pinListener)
			{
				this.pinListener = pinListener;
			}
			public void run()
			{
				pinListener.pinTask.pinCallback.onPinError("Tiempo de espera terminado, intente de nuevo");
			}
		}

		static class InvalidPinCallback implements Runnable
		{
			final PinEntryListener pinListener;
			InvalidPinCallback(PinEntryListener pinListener)
			{
				this.pinListener = pinListener;
			}
			public void run()
			{
				pinListener.pinTask.pinCallback.onPinError("Pin no válido");
			}
		}

		static class PinMessageErrorCallback implements Runnable
		{
			final PinEntryListener pinListener;
			PinMessageErrorCallback(PinEntryListener pinListener)
			{
				this.pinListener = pinListener;
			}
			public void run()
			{
				pinListener.pinTask.pinCallback.onPinError("Operación cancelada");
			}
		}
	}

	static class PinpadErrorCallback implements Runnable
	{
		final EnterPinTask pinTask;
		PinpadErrorCallback(EnterPinTask pinTask)
		{
			this.pinTask = pinTask;
		}
		public void run() {
			// Pinpad failures, including a KSN or PIN block fetch that throws, reach the caller as
			// code 502 with no message text.
			pinTask.pinCallback.onPinpadError(Constants.CODE_MPOS_MESSAGE_NO_PAIR);
		}
	}
}
