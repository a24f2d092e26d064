/*
 * Tests voiding a sale through session.cancellation in real mode. setUp makes the sale straight
 * through MPOSConnection.serviceAuthorization, with no screens, after Flow.merchant has put the
 * pinpad and merchant in the session object. Each test starts the void with start, which types a
 * ticket, and swipe, which swipes the same card and sends the void. It then checks the status
 * screen, the outbox mail and what reaches the listener.
 */
package pe.telteza.visanet.events.cancellation;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import pe.telteza.visanet.Flow;
import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;
import pe.telteza.visanet.manager.listener.MPOSCancellationListener;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Voiding a sale through MPOSManagerSession.cancellation in real mode: the sale is made against
 * the gateway stand-in first, then the void runs from the session call with the same card swiped
 * on the pinpad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest {

    static final String CARD = "4111111111111111=28121011234";

    final GatewayStub gateway = new GatewayStub();
    FragmentActivity host;
    MPOSManagerSession session;
    Flow flow;
    /**
     * sale is the one made in setUp; response and error hold what the current void's listener
     * received.
     */
    MPOSResponseBean sale, response;
    MPOSError error;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        session = Flow.realMode(host, gateway, "BP5000001");
        flow = new Flow(host, session);
        MPOSMerchant merchant = Flow.merchant("BP5000001");
        MPOSTransaction transaction = Flow.card(CARD, MPOSConnection.MPOS_TYPE_MAGNETIC_CARD);
        transaction.setAmount(25.5f);
        sale = (MPOSResponseBean) Flow.call(l -> MPOSConnection.serviceAuthorization(transaction, merchant, l));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }


    /** Starts the void from the session and types the ticket on its first screen. */
    void start(String ticket) {
        // Both fields are cleared so each wait sees only this run's answer, because the
        // empty-ticket test starts three voids in a row.
        response = null;
        error = null;
        session.cancellation(host, null, new MPOSCancellationListener() {
            public void mPOSCancellation(MPOSResponseBean bean) {
                response = bean;
            }

            public void mPOSCancellationError(MPOSError e) {
                error = e;
            }
        });
        flow.at("CancellationFragment").type(R.id.etTicketNumber, ticket).tap(R.id.tvNext);
    }

    /** On the card screen: the sale's card is swiped, then Next sends the void. */
    void swipe() {
        flow.at("ValidationCardFragment");
        Flow.pinpad().swipeCard(CARD);
        // Next is tapped only once it is shown after the swipe.
        flow.until(() -> flow.view(R.id.tvNext).isShown()).tap(R.id.tvNext);
        flow.at("CancellationTransactionStatusFragment");
    }

    @Test
    public void voidWithVoucherRefundsTheSale() {
        session.setIsVoucherRequired(true);
        start(sale.getTicketNumber());
        swipe();
        assertEquals("Anulación Exitosa", flow.text(R.id.tvStatusTitle));
        assertEquals("Número de referencia: " + sale.getTicketNumber(), flow.text(R.id.tvStatusMessage));
        assertEquals("Código de autorización: " + sale.getAuthorizationCode(), flow.text(R.id.tvAuthorizationMessage));
        assertEquals("Siguiente", flow.text(R.id.tvNext));

        flow.tap(R.id.tvNext).at("CancellationEmailFragment");
        flow.type(R.id.etEmail, "cliente@correo.pe").tap(R.id.tvNext).at("VoucherTransactionFragment");
        assertEquals("Anulación", flow.text(R.id.tvTitleBar));
        assertEquals("ANULACION - BANCO DE CREDITO", flow.text(R.id.tvBankName));
        // Takes the newest mail, the one sent for this void.
        GatewayStub.Mail mail = gateway.outbox.get(gateway.outbox.size() - 1);
        assertEquals("cliente@correo.pe", mail.to);
        assertTrue(mail.body, mail.body.startsWith("REFUNDED BANCO DE CREDITO"));
        // The listener is not called while the voucher screen is up; only the last Next delivers
        // the response.
        assertNull(response);

        flow.tap(R.id.tvNext).until(() -> response != null);
        assertTrue(response.isResponseSuccessful());
        assertEquals(sale.getTicketNumber(), response.getTicketNumber());
        assertEquals("cliente@correo.pe", response.getVoucherEmail());
        assertNull(error);
        // Asks the gateway for the sale's stored voucher by its UUID, to check that the sale
        // itself is now marked REFUNDED.
        MPOSResponseBean held = (MPOSResponseBean) Flow.call(l -> MPOSConnection.serviceGetVoucher(sale.getTransactionUUID(),
                MPOSSessionObject.getInstance().getMposMerchant(), l));
        assertEquals("REFUNDED", held.getStatusType());
    }

    @Test
    public void withoutVoucherFinalizarReturnsAtOnce() {
        session.setIsVoucherRequired(false);
        start(sale.getTicketNumber());
        swipe();
        assertEquals("Anulación Exitosa", flow.text(R.id.tvStatusTitle));
        // Without a voucher, the status screen's button ends the void at once and no mail is sent.
        assertEquals("Finalizar", flow.text(R.id.tvNext));
        flow.tap(R.id.tvNext).until(() -> response != null);
        assertTrue(response.isResponseSuccessful());
        assertEquals("REFUNDED", response.getStatusType());
        assertTrue(gateway.outbox.isEmpty());
    }

    @Test
    public void ticketNotInTheBatchIsDenied() {
        session.setIsVoucherRequired(true);
        // Ticket 99 is not among the sales, so the void is denied; this still reaches
        // mPOSCancellation as an unsuccessful response, not as an error.
        start("99");
        swipe();
        assertEquals("Anulación Denegada", flow.text(R.id.tvStatusTitle));
        assertEquals("Motivo de la negación:\nNúmero de referencia no válido", flow.text(R.id.tvStatusMessage));
        assertEquals("Finalizar", flow.text(R.id.tvNext));
        flow.tap(R.id.tvNext).until(() -> response != null);
        assertFalse(response.isResponseSuccessful());
        assertNull(error);
    }

    @Test
    public void emptyTicketIsRefusedAndBackOrClosingCancels() {
        start("");
        // An empty ticket is refused with an alert on the first screen.
        assertTrue(flow.shows("Debe ingresar un número de Ticket"));
        // Back from the ticket screen cancels the void.
        flow.ok().at("CancellationFragment").back().until(() -> error != null);
        assertEquals(507, error.getErrorCode());
        assertEquals("Operación cancelada.", error.getMessage());

        start(sale.getTicketNumber());
        // Back from the card screen cancels as well, and no response is delivered.
        flow.at("ValidationCardFragment").back().until(() -> error != null);
        assertEquals(507, error.getErrorCode());
        assertNull(response);

        start("");
        // Closing the ticket screen without a result gives the same 507.
        flow.ok().at("CancellationFragment").close().until(() -> error != null);
        assertEquals(507, error.getErrorCode());
    }
}
