/*
 * Updates the pinpad screen when run: a non-null message is shown under its title, a null message
 * returns the screen to its initial state, and any failure is only printed.
 */
package pe.telteza.visanet.manager.provider;

import com.mirivo.pinpad.Pinpad;

import pe.telteza.visanet.external.mirivo.PinpadHelper;
import pe.telteza.visanet.external.mirivo.PinpadManager;

class ShowMessageTask
	implements Runnable
{
	final String message;
	final String title;
	final MPOSProviderMirivo provider;

	ShowMessageTask(MPOSProviderMirivo provider, String message, String title)
	{
		this.provider = provider;
		this.message = message;
		this.title = title;
	}

	public void run()
	{
		try
		{
			Pinpad pinpad = PinpadManager.getInstance(null).getPinpad();
			if (message != null) {
				PinpadHelper.showMessage(this.title, this.message, pinpad);
			}
			else
				PinpadHelper.initScreen(pinpad);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
