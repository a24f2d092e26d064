/*
 * Logs each barcode the pinpad reports: when notified, it fetches the scanned barcode from the
 * pinpad and writes its type and text to the provider's log.
 */
package pe.telteza.visanet.manager.provider;

import com.mirivo.pinpad.Barcode;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.Pinpad.BarcodeListener;

import java.io.IOException;

class BarcodeLogger
	implements Pinpad.BarcodeListener
{
	final Pinpad pinpad;
	final MPOSProviderMirivo provider;

	BarcodeLogger(MPOSProviderMirivo provider, Pinpad pinpad)
	{
		this.provider = provider;
		this.pinpad = pinpad;
	}

	public void onBarcodeRead() {
		Barcode barcode = null;
		try {
			barcode = this.pinpad.barGetBarcodeData();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read logs nothing, and returning here keeps the null barcode from being
			// used.
			return;
		}
		provider.log(" Barcode: (" + barcode.getTypeString() + ") " + barcode.getDataString() + "\n");
	}
}
