/*
 * Runs the chip-card EMV steps for a transaction on a worker thread and hands the outcome back on
 * the UI thread. run writes the padded amount into the pinpad and then drives, in order,
 * authentication, processing restrictions, terminal risk, cardholder verification and the
 * transaction decision. It then generates the first cryptogram and reads an encrypted tag bundle
 * plus tag 0x9F26. These are stored in the transaction as its EMV tags and sign, and
 * EMVGeneratedCallback then fires onEMVFullGenerate. Any exception posts EMVErrorCallback instead.
 */
package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;

import java.text.DecimalFormat;

import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager.MPOSPinpadEMVULLInterface;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;

class GenerateEMVTask
	implements Runnable
{
	final FragmentActivity activity;
	final MPOSPinpadEMVULLInterface emvCallback;
	final MPOSTransaction transaction;
	final MPOSProviderMirivo provider;
	GenerateEMVTask(MPOSProviderMirivo provider, FragmentActivity activity, MPOSTransaction transaction, MPOSPinpadEMVULLInterface emvCallback)
	{
		this.provider = provider;
		this.activity = activity;
		this.transaction = transaction;
		this.emvCallback = emvCallback;
	}

	public void run()
	{
		try
		{
          
			// In navigation-only mode the pinpad is never touched: SampleEMVCallback sets fixed
			// tag and sign values and reports success.
			if (MPOSSessionObject.IS_ONLY_NAVIGATION){
				this.activity.runOnUiThread(new SampleEMVCallback(this));
              return;}
          
          String amount = Constants.DECIMAL_FORMAT.format(transaction.getAmount());
          provider.log("amount before: " + amount);
          Pinpad pinpad = PinpadManager.getInstance(null).getPinpad();
          // Every dot is removed, so a formatted "12.00" becomes "1200".
          amount = amount.replaceAll("\\.", "");
          
          provider.log("amount after: " + amount);
          // Parsing and re-formatting left-pads to twelve digits, so "1200" becomes
          // "000000001200"; a value that is not numeric throws here and ends in the error
          // callback.
          amount = new DecimalFormat("000000000000").format(Double.parseDouble(amount));//000000001200
          provider.log("amountWithZeros: " + amount);
            
          // The amount is set before any EMV step runs, so every later step sees it.
          pinpad.emvSetDataAsString(0x9F02, amount);
        
			
			MPOSProviderMirivo.checkPinpadStatus(pinpad);

			provider.log("\ufffd Authentication\n");
			pinpad.emvAuthentication(false);
			MPOSProviderMirivo.checkPinpadStatus(pinpad);

			provider.log("\ufffd Process restrictions\n");
			pinpad.emvProcessRestrictions();
			MPOSProviderMirivo.checkPinpadStatus(pinpad);

			provider.log("\ufffd Set EMV tags\n");
			pinpad.emvSetDataAsString(0x9F1B, "00000000");
			pinpad.emvSetDataAsString(0xDF19, "0604");
			provider.log("\ufffd Terminal risk\n");
			pinpad.emvTerminalRisk(true);
			MPOSProviderMirivo.checkPinpadStatus(pinpad);

			// Selects the cardholder verification method; its result in tag 0x9F34 is read back
			// only for the log.
			pinpad.emvGetAuthenticationMethod();
			MPOSProviderMirivo.checkPinpadResult(pinpad);

			provider.log("\ufffd Read EMV tag\n");
			String check = pinpad.emvGetDataAsString(0x9F34);
			MPOSProviderMirivo.checkPinpadStatus(pinpad);
			provider.log("  TAG_CH_VERIF_METHOD_RESULT: " + check + "\n");

			provider.log("\ufffd Make transaction decision\n");
			pinpad.emvMakeTransactionDecision();

			// The decision's last status chooses the cryptogram type: 15, logged as denied, sets
			// tag 0x8A and keeps type 0; 13, logged as online, asks for type 2; any other status
			// keeps type 0 after the status check.
			int cryptoType = 0;
			switch (pinpad.emvGetLastStatus())
			{
			case 15:
				cryptoType = 0;
				provider.log("  EMV Status: TRANSACTION DENIED\n");
				pinpad.emvSetDataAsString(0x8A, "Z1");
				MPOSProviderMirivo.checkPinpadStatus(pinpad);break;
			case 13:
				cryptoType = 2;
				provider.log("  EMV Status: TRANSACTION ONLINE\n");
				break;
			default:
				MPOSProviderMirivo.checkPinpadStatus(pinpad);
			}

			provider.log("\ufffd Generate certificate (CDOL 1)\n");
			pinpad.emvGenerateCertificate(cryptoType, 1);
			MPOSProviderMirivo.checkPinpadStatus(pinpad);

			String emvCrypto = pinpad.emvGetDataAsString(0x9F26);

			// The listed tags come back as one 3DES-CBC encrypted block, and its hex form becomes
			// the transaction's EMV tags.
			byte[] emvData = pinpad.emvGetTags3DESCBC(3, 1, HexUtil.hexStringToByteArray("82959a5F349F109F269F279F349F369F37"));
			String emvString = MPOSHelper.parseToHex(emvData);
			provider.log("EMVFULL generated\n");
			check = pinpad.emvGetDataAsString(0x9F34);
			provider.log("  TAG_CH_VERIF_METHOD_RESULT: " + check + "\n");
			emvCrypto = pinpad.emvGetDataAsString(0x9F26);

			this.transaction.setTagsEmv(emvString);
			this.transaction.setSign(emvCrypto);
          
			// The transaction is filled before posting, so the UI-thread callback sees the new
			// tags and sign.
			this.activity.runOnUiThread(new EMVGeneratedCallback(this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure above, including a bad amount string, reports a generic card-read error
			// instead of success.
			this.activity.runOnUiThread(new EMVErrorCallback(this));
		}
	}

	static class SampleEMVCallback implements Runnable
	{
		final GenerateEMVTask emvTask;
		SampleEMVCallback(GenerateEMVTask emvTask)
		{
			this.emvTask = emvTask;
		}
		public void run() {
			emvTask.transaction.setTagsEmv("EMZ:234324");
			emvTask.transaction.setSign("3232");
			emvTask.emvCallback.onEMVFullGenerate();
		}
	}

	static class EMVGeneratedCallback implements Runnable
	{
		final GenerateEMVTask emvTask;
		EMVGeneratedCallback(GenerateEMVTask emvTask)
		{
			this.emvTask = emvTask;
		}
		public void run()
		{
			emvTask.emvCallback.onEMVFullGenerate();
		}
	}

	static class EMVErrorCallback implements Runnable
	{
		final GenerateEMVTask emvTask;
		EMVErrorCallback(GenerateEMVTask emvTask)
		{
			this.emvTask = emvTask;
		}
		public void run()
		{
			emvTask.emvCallback.onEMVFullError("No se pudo leer la tarjeta, intente de nuevo");
		}
	}
}
