package pe.telteza.visanet.manager.provider;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;

import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;

/**
 * Pinpad provider for the Bluetooth pinpad: each step runs on its own thread and posts its result
 * to the activity's UI thread. The task and callback classes beside it in this package are those
 * steps and their results.
 */
public class MPOSProviderMirivo implements MPOSPinpadManager.MPOSPinpadProviderInterface
{
	/** Set by stopReadingPinpad; the card-read loop ends when it sees it. */
	volatile boolean isInterrupted;

	public void connectPinpad(MPOSPinpadManager.MPOSPinpadConnectionInterface connectionCallback, FragmentActivity activity)
	{
		new Thread(new ConnectPinpadTask(this, activity, connectionCallback)).start();
	}

	public void disconnectPinpad()
	{
		// Runs on the caller's thread, unlike the other steps, which each start a thread of their
		// own.
		PinpadManager.getInstance(null).release();
	}

	public void startReadingPinpad(MPOSPinpadManager.MPOSPinpadReadingInterface readingCallback, FragmentActivity activity)
	{
		new Thread(new ReadCardTask(this, activity, readingCallback)).start();
	}

	public void stopReadingPinpad()
	{
		// Only sets the flag. The read loop checks it after each full pass and again before
		// delivering a card, so a pass already under way runs to its end.
		isInterrupted = true;
	}

	public void pinpadShowMessage(String title, String message)
	{
		// Navigation-only sessions have no pinpad to show it on.
		if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
			return;
		}
		new Thread(new ShowMessageTask(this, message, title)).start();
	}

	public void generateEMVFULL(MPOSPinpadManager.MPOSPinpadEMVULLInterface emvCallback, FragmentActivity activity, MPOSTransaction transaction)
	{
		new Thread(new GenerateEMVTask(this, activity, transaction, emvCallback)).start();
	}

	/**
	 * The PIN prompt's header is cardExtractedData (the currency label) followed by the amount.
	 */
	public void enterPin(MPOSPinpadManager.MPOSPinpadPinInterface pinCallback, FragmentActivity activity, String cardExtractedData, MPOSTransaction transaction)
	{
		new Thread(new EnterPinTask(this, activity, transaction, pinCallback, cardExtractedData)).start();
	}

	void log(String message)
	{
		if (MPOSSessionObject.IS_LOG_ENABLED) {
			Log.d("VisaNet", message);
		}
	}

	/**
	 * Reads the inserted chip card into the transaction: capture 051, the encrypted track 2
	 * equivalent data (tag 57) as "D-EMS:" hex like a swipe, the masked card number, the
	 * application label and the AID.
	 */
	static void processChipCard(MPOSProviderMirivo provider, Pinpad pinpad, MPOSTransaction transaction) throws IOException
	{
		provider.log("  Read chip card data\n");
		// Each read is followed by a status check, so a failed tag read throws IOException before
		// its value is used.
		String track2 = MPOSHelper.readTagAsString(pinpad, 0x57);
		checkPinpadStatus(pinpad);
		// The PAN is BCD, padded with F to whole bytes.
		String pan = pinpad.emvGetDataAsString(0x5A);
		checkPinpadStatus(pinpad);
		// Example: 411111111111111F becomes the 15 digits 411111111111111.
		pan = pan.replace("F", "");
		String aid = pinpad.emvGetDataAsString(0x4F);
		checkPinpadStatus(pinpad);
		String app = pinpad.emvGetDataAsString(0x50);
		checkPinpadStatus(pinpad);

		// Same mask as the stripe's: the first and last four digits shown.
		StringBuilder maskCard = new StringBuilder(pan.substring(0, 4));
		for (int i = 4; i < pan.length() - 4; i++) {
			maskCard.append('*');
		}
		maskCard.append(pan.substring(pan.length() - 4));

		transaction.setMaskCard(maskCard.toString());
		transaction.setCapture(Constants.MPOS_TYPE_SMART_CARD);
		// Same prefix as the stripe's track 2, so both captures carry the same form.
		transaction.setTrack2("D-EMS:" + track2);
		transaction.setApp(app);
		transaction.setAid(aid);
		provider.log("  Application: " + app + " (" + aid + ")\n");
	}

	/**
	 * Throws when the pinpad's last EMV step did not succeed.
	 */
	static void checkPinpadStatus(Pinpad pinpad) throws IOException
	{
		int status = pinpad.emvGetLastStatus();
		if (status != 0) {
			throw new IOException("EMV status " + status);
		}
	}

	/**
	 * Throws when the result of the pinpad's last EMV step is not success.
	 */
	static void checkPinpadResult(Pinpad pinpad) throws IOException
	{
		int result = pinpad.emvGetLastResult();
		if (result != 0) {
			throw new IOException("EMV result " + result);
		}
	}
}
