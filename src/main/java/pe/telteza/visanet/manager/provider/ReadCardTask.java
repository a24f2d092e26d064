/*
 * Waits for a card on the pinpad and captures it into a new MPOSTransaction on a worker thread,
 * reporting each outcome to readingCallback on the UI thread. Each loop pass waits for a card and
 * checks the status bits. A chip card whose ATR validates is handed to processChipCard; otherwise
 * a swiped stripe is read as encrypted data plus a masked PAN. The loop ends once a card is
 * processed or provider.isInterrupted turns true. An invalid chip, an unreadable stripe or an
 * exception posts ReadRetryCallback, and a failure while aborting posts ReadErrorCallback.
 */
package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadReadingInterface;
import pe.telteza.visanet.manager.MPOSTransaction;

class ReadCardTask
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSPinpadReadingInterface readingCallback;
	final MPOSProviderMirivo provider;

	ReadCardTask(MPOSProviderMirivo provider, FragmentActivity activity, MPOSPinpadReadingInterface readingCallback)
	{
		this.provider = provider;
		this.activity = activity;
		this.readingCallback = readingCallback;
	}

  public void run()
  {
	provider.log("Start reading pinpad...");
    Pinpad pinpad = PinpadManager.getInstance(null).getPinpad();

    try
    {
      boolean isProcessed = false;
      MPOSTransaction transaction = new MPOSTransaction();
      // Cleared first so an interruption left from an earlier read neither stops this loop nor
      // suppresses its result; a true value set outside this method stops the wait.
      provider.isInterrupted = false;
       do
      {
        provider.log("\ufffd Wait to insert card\n");
        // Status bits: 0x2 is an inserted chip card and 0x1 a swiped stripe; with neither set, the
        // pass does nothing and waits again.
        int cardStatus = PinpadHelper.presentCard(pinpad);
        
        // A new listener is registered every pass, so card removal is reported during whichever
        // wait is current.
        pinpad.setSmartCardListener(new CardRemovedListener(this));
        
        // Chip card inserted
        if ((cardStatus & 0x2) != 0)
        {
          byte[] atr = null;
          // Powering slot 0 off first makes the following power-on a fresh reset that returns the
          // ATR.
          pinpad.scCardPowerOff(0);
          try
          {
            atr = pinpad.scCardPowerOn(0);
            provider.log("\ufffd Smart card detected\n");
            provider.log("  ATR: " + HexUtil.byteArrayToHexString(atr) + "\n");
          }
          catch (PinpadException e)
          {
            // A failed power-on leaves atr null, so the pass falls through to the stripe check
            // instead of failing.
            provider.log("  No smart card detected\n");
          }

            if (atr != null)
            {
              provider.log("\ufffd ATR Validation\n");
              pinpad.emvATRValidation(true, atr);
              // Status 0 is taken as a valid EMV card, and the UI is told before the chip read
              // starts.
              if (pinpad.emvGetLastStatus() == 0)
              {
                this.activity.runOnUiThread(new SmartCardFoundCallback(this));
                // The chip path fills the same transaction that is later handed to
                // CardReadCallback.
                MPOSProviderMirivo.processChipCard(provider, pinpad, transaction);
                isProcessed = true;
              }
              else
              {
                provider.log("  Invalid EMV card\n");
                this.activity.runOnUiThread(new ReadRetryCallback(this));
                // Returns without trying the stripe, so another read must be started to retry.
                return;
              }
            }
        }

        // Magnetic stripe swiped
        if ((!isProcessed) && ((cardStatus & 0x1) != 0))
        {
          byte[] data = null;
          byte[] maskedPan = null;
          try
          {
            // A PinpadException from the encrypted data, masked PAN or cardholder read abandons
            // the whole read with a retry notice.
            data = pinpad.msGetCardData3DESCBC(3, 0xAABBCCDD);
            maskedPan = pinpad.msGetMaskedCardData(4, 4, 0);
            provider.log("  Masked data: " + new String(maskedPan) + "\n");
            pinpad.msGetCardholder();
          }
          catch (PinpadException e)
          {
            this.activity.runOnUiThread(new ReadRetryCallback(this));
            return;
          }
          // Drop the leading byte of the encrypted card data
          byte[] cardData = new byte[data.length - 1];
          // For example, 33 returned bytes become a 32-byte cardData; an empty array would make
          // the length negative and throw into the outer catch.
          System.arraycopy(data, 1, cardData, 0, cardData.length);
          isProcessed = true;

          transaction.setMaskCard(MPOSHelper.maskCardData(new String(maskedPan)));
          transaction.setCapture(Constants.MPOS_TYPE_MAGNETIC_CARD);
          // The track is stored as the D-EMS: prefix followed by the hex of the trimmed encrypted
          // data.
          transaction.setTrack2("D-EMS:" + MPOSHelper.parseToHex(cardData));
        }
      }
      while ((!isProcessed) && (!provider.isInterrupted));

      // An interrupted read returns without any callback.
      if (provider.isInterrupted) {
        return;
      }

      // CardReadCallback checks isInterrupted again on the UI thread, since an interruption can
      // arrive between posting and running.
      if (readingCallback != null) {
        this.activity.runOnUiThread(new CardReadCallback(this, transaction));
      }
      provider.log("  Transaction is successful.\n\n");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      provider.log("error lectura");
      try {
        // The pinpad shows the aborted screen before the retry notice; if that also fails,
        // ReadErrorCallback reports CODE_MPOS_MESSAGE_NO_PAIR.
        PinpadHelper.showAborted(pinpad);
        this.activity.runOnUiThread(new ReadRetryCallback(this));
      } catch (Exception ex) {
        ex.printStackTrace();
        this.activity.runOnUiThread(new ReadErrorCallback(this));
      }
    }
  }

	/**
	 * Smart-card listener of the card read: a removed card is reported to the UI thread.
	 */
	static class CardRemovedListener implements Pinpad.SmartCardListener, Runnable
	{
		final ReadCardTask readTask;

		CardRemovedListener(ReadCardTask readTask)
		{
			this.readTask = readTask;
		}

		public void onSmartCardChanged(boolean inserted)
		{
			if (!inserted) {
				readTask.provider.log("  Smart card removed\n");
				// Posting itself moves onCardRemoved to the UI thread; insertions are ignored.
				readTask.activity.runOnUiThread(this);
			}
		}

		public void run()
		{
			if (readTask.readingCallback != null)
				readTask.readingCallback.onCardRemoved();
		}
	}

	/**
	 * UI-thread notice that a chip card was found and is being read.
	 */
	static class SmartCardFoundCallback implements Runnable
	{
		final ReadCardTask readTask;

		SmartCardFoundCallback(ReadCardTask readTask)
		{
			this.readTask = readTask;
		}

		public void run()
		{
			if (readTask.readingCallback != null)
				readTask.readingCallback.onStartReadingSmartCard();
		}
	}

	static class CardReadCallback implements Runnable
	{
		final MPOSTransaction transaction;
		final ReadCardTask readTask;

		CardReadCallback(ReadCardTask readTask, MPOSTransaction transaction)
		{
			this.readTask = readTask;
		    this.transaction = transaction;
		}

		public void run() {
			// No null check is needed, because this callback is only posted when readingCallback
			// is non-null.
			if (!readTask.provider.isInterrupted)
				readTask.readingCallback.onCardReadWithCapture(this.transaction);
		}
	}

	/**
	 * UI-thread notice that the card read failed and should be retried: an invalid EMV card, an
	 * unreadable stripe or any other error in the read.
	 */
	static class ReadRetryCallback implements Runnable
	{
		final ReadCardTask readTask;

		ReadRetryCallback(ReadCardTask readTask)
		{
			this.readTask = readTask;
		}

		public void run() {
			if (readTask.readingCallback != null)
				readTask.readingCallback.onCardFinished("Intente de nuevo");
		}
	}

	static class ReadErrorCallback implements Runnable
	{
		final ReadCardTask readTask;

		ReadErrorCallback(ReadCardTask readTask)
		{
			this.readTask = readTask;
		}

		public void run()
		{
			if (readTask.readingCallback != null)
				readTask.readingCallback.onPinpadError(Constants.CODE_MPOS_MESSAGE_NO_PAIR);
		}
	}
}
