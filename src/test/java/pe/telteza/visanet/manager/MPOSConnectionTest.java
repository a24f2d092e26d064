/*
 * Calls MPOSConnection services directly against a GatewayStub, with no screens involved. setUp
 * builds an MPOSManagerSession on what gateway.start() returns, turns off navigation-only mode,
 * and puts pinpad BP5000001 into the MPOSSessionObject singleton. tearDown clears that singleton
 * so tests do not share session state. Flow.call returns what a service reported: an entity, a
 * Boolean or a message string. merchant() checks the terminal and stores the merchant, and sale()
 * authorizes a chip sale with it. The gateway numbers tickets per test, so the order of sales
 * decides the expected ticket numbers.
 */
package pe.telteza.visanet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static pe.telteza.visanet.Flow.call;
import static pe.telteza.visanet.Flow.card;

import pe.telteza.visanet.Flow;
import pe.telteza.visanet.events.history.HistoryEntity;
import pe.telteza.visanet.events.history.HistoryHeaderEntity;
import pe.telteza.visanet.events.login.LoginEntity;
import stubs.gateway.GatewayStub;

/** Each service of MPOSConnection against the gateway stand-in, in real (not navigation) mode. */
@RunWith(RobolectricTestRunner.class)
public class MPOSConnectionTest {

	/**
	 * Card prefix; tests append a three-digit case and further digits to it.
	 */
	private static final String CARD = "4111111111111111=2812";

	private GatewayStub gateway;
	private MPOSPinpadData pinpad;

	@Before
	public void setUp() throws Exception {
		gateway = new GatewayStub();
		new MPOSManagerSession(RuntimeEnvironment.getApplication(), gateway.start(), "stub-api-key");
		// Services reach the gateway only outside navigation-only mode.
		MPOSSessionObject.IS_ONLY_NAVIGATION = false;
		pinpad = new MPOSPinpadData();
		pinpad.setSerial("BP5000001");
		pinpad.setCpuId("CPU1");
		// The same pinpad object stays in the session, so later setSerial calls change what
		// serviceCheckTerminal looks up.
		MPOSSessionObject.getInstance().setMposPinpadData(pinpad);
	}

	@After
	public void tearDown() {
		gateway.stop();
		MPOSSessionObject.getInstance().clear();
	}


	private MPOSMerchant merchant() throws Exception {
		// Checks the terminal again on every call, so the status reflects the latest registration,
		// and stores the merchant that sale() and other services use.
		MPOSMerchant merchant = (MPOSMerchant) call(l -> MPOSConnection.serviceCheckTerminal(pinpad, l));
		MPOSSessionObject.getInstance().setMposMerchant(merchant);
		return merchant;
	}

	private MPOSResponseBean sale(String track2, float amount, String pinblock, int payments) throws Exception {
		// Fixed app, AID and signature; the AID comes back on the response as gettAid.
		MPOSTransaction transaction = card(track2, MPOSConnection.MPOS_TYPE_SMART_CARD);
		transaction.setAmount(amount);
		transaction.setPinblock(pinblock);
		transaction.setNumberOfPayments(payments);
		transaction.setApp("VISA CREDITO");
		transaction.setAid("A0000000031010");
		transaction.setSign("9F2608AB");
		MPOSMerchant merchant = merchant();
		return (MPOSResponseBean) call(l -> MPOSConnection.serviceAuthorization(transaction, merchant, l));
	}

	/** What the service reports when the gateway answers with this data (none when null). */
	private Object answered(JSONObject data, Consumer<MPOSConnection.ServiceManagerListener> service) throws Exception {
		// Flow.answering serves this data as the gateway's answer (no data when null); finally
		// stops it even when the call throws.
		HttpServer server = Flow.answering(data);
		try {
			return call(service);
		} finally {
			server.stop(0);
		}
	}

	private String lastMail(String subject) {
		// Reads the most recent mail and checks its subject before returning the body.
		GatewayStub.Mail mail = gateway.outbox.get(gateway.outbox.size() - 1);
		assertEquals(subject, mail.subject);
		return mail.body;
	}

	@Test
	public void checkTerminalFindsTheMerchantOrNotFound() throws Exception {
		MPOSMerchant merchant = merchant();
		assertEquals("INITIALIZED", merchant.getStatus());
		assertEquals("100000001", merchant.getMerchantId());
		assertEquals("S/", merchant.getCurrencyLabel());
		assertEquals("45678912", merchant.getOperatorId());
		assertEquals("1.0", merchant.getVersionApp());
		assertFalse(merchant.isRestaurant());
		// The gateway's reported time is within a minute of the local clock until shiftClock moves
		// it; after 25 hours it is more than 24 hours ahead.
		assertTrue(Math.abs(merchant.getCurrentTimeResponse().getTime() - System.currentTimeMillis()) < 60000);

		gateway.shiftClock(25 * 3600 * 1000L);
		assertTrue(merchant().getCurrentTimeResponse().getTime() - System.currentTimeMillis() > 24 * 3600 * 1000L);

		// An unknown serial yields a merchant with status NOT FOUND rather than an error.
		pinpad.setSerial("UNKNOWN");
		assertEquals("NOT FOUND", ((MPOSMerchant) call(l -> MPOSConnection.serviceCheckTerminal(pinpad, l))).getStatus());
	}

	@Test
	public void answersWithoutTheirKeyFieldsReportTheDefaultError() throws Exception {
		String error = MPOSConnection.MESSAGE_ERROR_DEFAULT;
		// Each answer lacks the field its service needs: no data for the terminal check, no status
		// for registration, no operations for the history. Each service reports
		// MESSAGE_ERROR_DEFAULT.
		assertEquals(error, answered(null, l -> MPOSConnection.serviceCheckTerminal(pinpad, l)));
		assertEquals(error, answered(new JSONObject().put("merchantId", "100000002"),
				l -> MPOSConnection.serviceRegisterMerchant(pinpad, "100000002", "40111222", l)));
		assertEquals(error, answered(new JSONObject().put("batchNumber", "1"), l -> MPOSConnection.serviceHistory(null, l)));
	}

	@Test
	public void registerMerchantThenPasswordInitializesTheTerminal() throws Exception {
		pinpad.setSerial("BP5000002");
		// A wrong merchant id returns false. The right one returns true, mails a four-digit code
		// and leaves the terminal AWAITING_CONFIRMATION.
		assertEquals(false, call(l -> MPOSConnection.serviceRegisterMerchant(pinpad, "999999", "40111222", l)));
		assertEquals(true, call(l -> MPOSConnection.serviceRegisterMerchant(pinpad, "100000002", "40111222", l)));
		String code = lastMail("securityCode");
		assertTrue(code.matches("\\d{4}"));
		assertEquals("AWAITING_CONFIRMATION", merchant().getStatus());

		// Picks a four-digit code that surely differs from the mailed one: "0000", or "1111" if
		// the mail was "0000".
		String wrong = code.equals("0000") ? "1111" : "0000";
		assertEquals(false, call(l -> MPOSConnection.serviceRegisterPassword(pinpad, wrong, "nueva1", l)));
		assertEquals("AWAITING_CONFIRMATION", merchant().getStatus());
		assertEquals(true, call(l -> MPOSConnection.serviceRegisterPassword(pinpad, code, "nueva1", l)));
		assertEquals("INITIALIZED", merchant().getStatus());
		assertEquals("40111222", merchant().getOperatorId());
		// After initialization the registering DNI is the operator and can log in with the new
		// password.
		assertTrue(call(l -> MPOSConnection.serviceLogin("40111222", "nueva1", l)) instanceof LoginEntity);
	}

	@Test
	public void loginRefusesUnknownDniAndWrongPasskeyAndFlagsATemporaryOne() throws Exception {
		// Failures come back as message strings, and success as a LoginEntity with its merchant.
		assertEquals("DNI no encontrado", call(l -> MPOSConnection.serviceLogin("11111111", "clave123", l)));
		assertEquals("La contrase\u00f1a es incorrecta", call(l -> MPOSConnection.serviceLogin("45678912", "otra", l)));
		LoginEntity login = (LoginEntity) call(l -> MPOSConnection.serviceLogin("45678912", "clave123", l));
		assertFalse(login.isResetPassKey());
		assertEquals("BODEGA SAN MARTIN", login.getMposMerchant().getMerchantName());
		assertNotNull(login.getMposMerchant().getCurrentTimeResponse());

		assertEquals("DNI no encontrado", call(l -> MPOSConnection.serviceResetPassKey("11111111", l)));
		// After a reset the old password is refused and the mailed temporary one logs in with
		// isResetPassKey set.
		assertEquals(true, call(l -> MPOSConnection.serviceResetPassKey("45678912", l)));
		String temporary = lastMail("passkey");
		assertEquals("La contrase\u00f1a es incorrecta", call(l -> MPOSConnection.serviceLogin("45678912", "clave123", l)));
		assertTrue(((LoginEntity) call(l -> MPOSConnection.serviceLogin("45678912", temporary, l))).isResetPassKey());

		// The arguments are new, current, DNI. clave123 is no longer current, so the change fails;
		// with the temporary password it succeeds, and the new password logs in unflagged.
		assertEquals(false, call(l -> MPOSConnection.serviceChangePassKey("clave456", "clave123", "45678912", l)));
		assertEquals(true, call(l -> MPOSConnection.serviceChangePassKey("clave456", temporary, "45678912", l)));
		assertFalse(((LoginEntity) call(l -> MPOSConnection.serviceLogin("45678912", "clave456", l))).isResetPassKey());
	}

	@Test
	public void validateCardReadsChipAndPinFromTheServiceCode() throws Exception {
		// Each row gives the three digits appended after CARD, then the expected isRequireChip and
		// isRequirePin; e.g. "206" expects both true and "101" both false.
		String[][] cases = {{"201", "true", "false"}, {"206", "true", "true"}, {"120", "false", "true"}, {"101", "false", "false"}};
		for (String[] c : cases) {
			MPOSTransaction transaction = card(CARD + c[0] + "1234", MPOSConnection.MPOS_TYPE_MAGNETIC_CARD);
			assertTrue(((MPOSTransaction) call(l -> MPOSConnection.serviceValidateCard(transaction, l))).isValid());
			// The case digits serve as the assertion message, so a failure names its row.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), transaction.isRequireChip());
			assertEquals(c[0], Boolean.parseBoolean(c[2]), transaction.isRequirePin());
		}
		MPOSTransaction unreadable = card("4111X", MPOSConnection.MPOS_TYPE_MAGNETIC_CARD);
		// Marking the card valid first shows the service itself cleared the flag for the short
		// track.
		unreadable.setIsValid(true);
		assertFalse(((MPOSTransaction) call(l -> MPOSConnection.serviceValidateCard(unreadable, l))).isValid());
	}

	@Test
	public void authorizationApprovesWithInstallmentsAndDeniesAnExpiredCard() throws Exception {
		// 120 in 3 payments gives "40.00" per payment, and amounts come back with two decimals.
		// This is ticket "1", the first sale of the test.
		MPOSResponseBean approved = sale(CARD + "2061234", 120f, "PINBLOCK", 3);
		assertTrue(approved.isResponseSuccessful());
		assertEquals("AUTHORIZED", approved.getStatusType());
		assertEquals("1", approved.getTicketNumber());
		assertEquals("120.00", approved.getTransactionAmount());
		assertEquals("3", approved.getVoucherPaymentsNumber());
		assertEquals("40.00", approved.getVoucherPaymentsAmount());
		assertTrue(approved.isDebit());
		assertEquals("************1111", approved.getTrack2());
		assertEquals("BANCO DE CREDITO", approved.getBank());
		assertEquals("A0000000031010", approved.gettAid());
		assertTrue(approved.isRequireChip());
		assertTrue(approved.getAuthorizationCode().matches("\\d{6}"));
		assertNotNull(approved.getTransactionUUID());
		assertEquals("BODEGA SAN MARTIN", approved.getMerchantName());

		// A denied sale still takes the next ticket, "2", with host message TARJETA VENCIDA.
		MPOSResponseBean denied = sale("4111111111111111=1901201", 10f, null, 0);
		assertFalse(denied.isResponseSuccessful());
		assertEquals("DENIED", denied.getStatusType());
		assertEquals("TARJETA VENCIDA", denied.getHostMessage());
		assertEquals("2", denied.getTicketNumber());
		assertEquals("CREDITO", denied.getVoucherType());
	}

	@Test
	public void refundOfASaleOfTheSameCardOnly() throws Exception {
		sale(CARD + "2011234", 50f, null, 0);
		MPOSMerchant merchant = merchant();
		MPOSTransaction other = card("4545450000000004=2812201", MPOSConnection.MPOS_TYPE_SMART_CARD);
		// A void with another card is refused with "TARJETA NO CORRESPONDE". The same card voids
		// ticket "0001" for the full 50.00.
		MPOSResponseBean refused = (MPOSResponseBean) call(l -> MPOSConnection.serviceCancellation(other, merchant, "0001", l));
		assertFalse(refused.isResponseSuccessful());
		assertEquals("TARJETA NO CORRESPONDE", refused.getHostMessage());

		MPOSTransaction same = card(CARD + "2011234", MPOSConnection.MPOS_TYPE_SMART_CARD);
		MPOSResponseBean refund = (MPOSResponseBean) call(l -> MPOSConnection.serviceCancellation(same, merchant, "0001", l));
		assertTrue(refund.isResponseSuccessful());
		assertEquals("REFUNDED", refund.getStatusType());
		assertEquals("50.00", refund.getTransactionAmount());
		// Voiding again, with the ticket written as "1", is refused too.
		assertFalse(((MPOSResponseBean) call(l -> MPOSConnection.serviceCancellation(same, merchant, "1", l))).isResponseSuccessful());

		// An unknown ticket's reason comes in getPrizeMessage, not getHostMessage.
		MPOSResponseBean unknown = (MPOSResponseBean) call(l -> MPOSConnection.serviceCancellation(same, merchant, "77", l));
		assertFalse(unknown.isResponseSuccessful());
		assertEquals("N\u00famero de referencia no v\u00e1lido", unknown.getPrizeMessage());
	}

	@Test
	public void historyListsTheOpenBatchWithItsStatuses() throws Exception {
		MPOSTransaction referenced = card(CARD + "2011234", MPOSConnection.MPOS_TYPE_SMART_CARD);
		referenced.setAmount(15f);
		referenced.setReferenceNumber("PED-42");
		MPOSMerchant merchant = merchant();
		call(l -> MPOSConnection.serviceAuthorization(referenced, merchant, l));
		sale(CARD + "2011234", 20f, null, 0);
		sale("4111111111111111=1901201", 30f, null, 0);
		// Voids ticket "2", the 20.00 sale, so the history lists it as REFUNDED instead of adding
		// a row.
		call(l -> MPOSConnection.serviceCancellation(card(CARD + "2011234", "051"), merchant, "2", l));

		// The three operations come in ticket order. Only the first carries a reference, "PED-42";
		// the others show "-".
		HistoryHeaderEntity history = (HistoryHeaderEntity) call(l -> MPOSConnection.serviceHistory(merchant, l));
		assertEquals("1", history.getBatchNumber());
		@SuppressWarnings("unchecked")
		List<HistoryEntity> operations = history.getOperations();
		assertEquals(3, operations.size());
		String[][] expected = {{"1", "AUTHORIZED", "15.00", "PED-42"}, {"2", "REFUNDED", "20.00", "-"}, {"3", "DENIED", "30.00", "-"}};
		for (int i = 0; i < 3; i++) {
			HistoryEntity operation = operations.get(i);
			assertEquals(expected[i][0], operation.getTicketNumber());
			assertEquals(expected[i][1], operation.getStatusType());
			assertEquals(expected[i][2], operation.getTransactionAmount());
			assertEquals(expected[i][3], operation.getMerchantReference());
			assertEquals("BANCO DE CREDITO", operation.getBank());
			assertNotNull(operation.getTransactionUUID());
		}
	}

	@Test
	public void voucherByUuidIsFetchedAndSent() throws Exception {
		String uuid = sale(CARD + "2011234", 75.5f, null, 0).getTransactionUUID();
		MPOSMerchant merchant = MPOSSessionObject.getInstance().getMposMerchant();

		// Mails a voucher whose body holds the UUID and the amount "75.50"; an unknown UUID
		// returns false.
		assertEquals(true, call(l -> MPOSConnection.serviceSendVoucherByUUID("cliente@correo.pe", uuid, l)));
		GatewayStub.Mail mail = gateway.outbox.get(gateway.outbox.size() - 1);
		assertEquals("cliente@correo.pe", mail.to);
		assertTrue(mail.body.contains(uuid) && mail.body.contains("75.50"));
		assertEquals(false, call(l -> MPOSConnection.serviceSendVoucherByUUID("cliente@correo.pe", "no-such-uuid", l)));

		// A bean with only a UUID, DNI and processData is enough to send. getVoucher later returns
		// those values, with an empty email since none was given.
		MPOSResponseBean signed = new MPOSResponseBean();
		signed.setTransactionUUID(uuid);
		signed.setVoucherDni("40111222");
		signed.setProcessData("U0lHTg==");
		assertEquals(true, call(l -> MPOSConnection.serviceSendVoucher(signed, l)));

		MPOSResponseBean voucher = (MPOSResponseBean) call(l -> MPOSConnection.serviceGetVoucher(uuid, merchant, l));
		assertTrue(voucher.isResponseSuccessful());
		assertEquals("75.50", voucher.getTransactionAmount());
		assertEquals("40111222", voucher.getVoucherDni());
		assertEquals("U0lHTg==", voucher.getProcessData());
		assertEquals("", voucher.getVoucherEmail());
		assertFalse(((MPOSResponseBean) call(l -> MPOSConnection.serviceGetVoucher("no-such-uuid", merchant, l))).isResponseSuccessful());
	}
}
