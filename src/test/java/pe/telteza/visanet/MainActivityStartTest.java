/*
 * Runs the demo sale from MainActivity's Autorizar button through every screen in the code's
 * navigation-only mode, ending at the alert MainActivity shows with the response.
 */
package pe.telteza.visanet;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity, the manifest's launcher, and taps Autorizar, so that the demo
 * sale runs in the code's own navigation-only mode to MainActivity's alert with the response.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void demoSaleRunsToTheResponseAlert() {
        // Gives the GPS provider the same last known fix that Flow.realMode sets, before any
        // activity is built.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.0464);
        fix.setLongitude(-77.0428);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no session, Flow hands each finished activity's result to the one below it, so the
        // last result reaches MainActivity's own onActivityResult.
        Flow flow = new Flow(main);
        flow.tap(R.id.buttonAutorizar).untilShown("**********1234").tap(R.id.tvNext);
        flow.untilShown("Pagar").tap(R.id.tvPayment).untilShown("Número de referencia");
        flow.tap(R.id.tvNext).at("AuthorizationEmailFragment").tap(R.id.tvNext);
        flow.at("AuthorizationSignatureFragment").draw(R.id.spSignature).tap(R.id.tvNext);
        flow.at("AuthorizationDNIFragment").type(R.id.etDNI, "12345678").tap(R.id.tvNext);
        // The run is done only when the stack is back to MainActivity alone and an alert is open
        // on it.
        flow.at("VoucherTransactionFragment").tap(R.id.tvNext).until(() -> flow.top() == main && Flow.openDialog() != null);
        // The open alert's message must contain the response class's name.
        assertTrue(flow.shows("MPOSResponseBean"));
    }
}
