package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadReadingInterface;
import pe.telteza.visanet.manager.MPOSTransaction;

/**
 * Background card-read loop: waits for a chip card or a swiped stripe, fills a transaction and
 * hands it to the UI thread.
 */
class MPOSProviderMirivo$2
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSPinpadReadingInterface readingCallback;
	final MPOSProviderMirivo provider;

	MPOSProviderMirivo$2(MPOSProviderMirivo provider, FragmentActivity activity, MPOSPinpadReadingInterface readingCallback)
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
      // Reset before looping so an interrupt from an earlier read does not end this one at once.
      provider.isInterrupted = false;
       do
      {
        provider.log("\ufffd Wait to insert card\n");
        int cardStatus = PinpadHelper.presentCard(pinpad);
        
        // The listener is set again on every pass, replacing the one from the previous pass.
        pinpad.setSmartCardListener(new MPOSProviderMirivo$2$1(this));
        
        // Chip card inserted
        if ((cardStatus & 0x2) != 0)
        {
          byte[] atr_1 = null;
          // Power off first so power-on starts from a known state even if the card was left
          // powered.
          pinpad.scCardPowerOff(0);
          try
          {
            atr_1 = pinpad.scCardPowerOn(0);
            provider.log("\ufffd Smart card detected\n");
            provider.log("  ATR: " + HexUtil.byteArrayToHexString(atr_1) + "\n");
          }
          catch (PinpadException e)
          {
            provider.log("  No smart card detected\n");
          }

            // A null ATR means power-on failed; the stripe check below still runs on this pass.
            if (atr_1 != null)
            {
              provider.log("\ufffd ATR Validation\n");
              pinpad.emvATRValidation(true, atr_1);
              // Status 0 is the only accepted result; any other value ends the read without
              // retrying.
              if (pinpad.emvGetLastStatus() == 0)
              {
                this.activity.runOnUiThread(new MPOSProviderMirivo$2$3(this));
                MPOSProviderMirivo.processChipCard(provider, pinpad, transaction);
                // Setting this skips the stripe branch and ends the loop after one pass.
                isProcessed = true;
              }
              else
              {
                provider.log("  Invalid EMV card\n");
                this.activity.runOnUiThread(new MPOSProviderMirivo$2$2(this));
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
            // A PinpadException here or in the next two calls ends the read and reports to the UI.
            data = pinpad.msGetCardData3DESCBC(3, -1430532899);
            maskedPan = pinpad.msGetMaskedCardData(4, 4, 0);
            provider.log("  Masked data: " + new String(maskedPan) + "\n");
            pinpad.msGetCardholder();
          }
          catch (PinpadException e)
          {
            this.activity.runOnUiThread(new MPOSProviderMirivo$2$4(this));
            return;
          }
          // Drop the leading byte of the encrypted card data
          byte[] array = new byte[data.length - 1];
          // Example: 33 bytes of card data become 32 bytes at offsets 1 to 32.
          System.arraycopy(data, 1, array, 0, array.length);
          isProcessed = true;

          transaction.setMaskCard(MPOSHelper.maskCardData(new String(maskedPan)));
          transaction.setCapture("901");
          transaction.setTrack2("D-EMS:" + MPOSHelper.parseToHex(array));
        }
      }
      while ((!isProcessed) && (!provider.isInterrupted));

      // An interrupted read reports nothing, not even an error.
      if (provider.isInterrupted) {
        return;
      }

      // With no callback the read still completes and logs success, but nobody is notified.
      if (readingCallback != null) {
        this.activity.runOnUiThread(new MPOSProviderMirivo$2$5(this, transaction));
      }
      provider.log("  Transaction is successful.\n\n");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      provider.log("error lectura");
      try {
        // If the abort screen throws, error 502 is reported instead of the retry message.
        PinpadHelper.showAborted(pinpad);
        this.activity.runOnUiThread(new MPOSProviderMirivo$2$6(this));
      } catch (Exception ex) {
        ex.printStackTrace();
        this.activity.runOnUiThread(new MPOSProviderMirivo$2$7(this));
      }
    }
  }
    
  
}
