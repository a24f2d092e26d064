/*
 * Holds the app's shared constants: parameter keys, fragment tags, preference names, on-screen
 * text, numeric result, event and error codes, and a number format. The one piece of logic is
 * errorMap, which turns each of the ten CODE_MPOS_MESSAGE_* values into the message shown to the
 * user. MPOSHelper uses APP_NAME as its log tag, WINDOW_MARGIN when it sizes windows, and
 * PREF_LOGIN with the two login keys for its saved preferences.
 */
package pe.telteza.visanet.manager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Constants {

    public static final String VERSION_APP = "1.0";
    /**
     * Text of namespace attribute declarations, not a whole tag, so it has to be placed inside an
     * svg start tag that the code builds elsewhere.
     */
    public static final String SVG_HEAD = "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:cc=\"http://creativecommons.org/ns#\" " +
            "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:svg=\"http://www.w3.org/2000/svg\" " +
            "xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"";
    /**
     * XML declaration string, meant to come before any other output in a document.
     */
    public static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

    /**
     * Together with MAX_DECIMAL_COUNT this allows five integer digits and two decimals, which
     * matches the 99999.99 ceiling in the errorMap text for CODE_MPOS_MESSAGE_INVALID_AMOUNT_1.
     */
    public static final int MAX_MOUNT_LENGHT = 5;
    public static final int MAX_DECIMAL_COUNT = 2;

    /**
     * Pixel margin that MPOSHelper.makeFloatingDialog adds back to the window height after it
     * subtracts the status bar height.
     */
    public static final int WINDOW_MARGIN = 10;

    /**
     * Also used as the log tag in every Log call in MPOSHelper.
     */
    public static final String APP_NAME = "VisaNet";

    // parameters
    public static final String PARAM_AMOUNT = "param_amount";
    /**
     * Keys for values passed between screens. Sender and receiver must use the same constant,
     * because a key that differs gives no value and no error.
     */
    public static final String PARAM_EMAIL = "param_email";
    public static final String PARAM_MERCHANT_REFERENCE_NUMBER = "param_merchant_reference_number";
    public static final String PARAM_TICKET_NUMBER = "param_ticket_number";
    public static final String PARAM_IS_FROM_LIBRARY = "param_is_from_library";
    public static final String PARAM_IS_FROM_REPORT = "param_is_from_report";
    public static final String PARAM_IS_AWAITING_CONFIRMATION = "param_is_awaiting_confirmation";
    public static final String PARAM_ERROR = "param_error";
    public static final String PARAM_RESULT = "param_result";
    public static final String PARAM_MPOS_TRANSACTION = "param_transaction";
    public static final String PARAM_MPOS_RESPONSE = "param_response";
    public static final String PARAM_TITLE = "param_title";
    public static final String PARAM_DESCRIPTION = "param_description";
    public static final String PARAM_MPOS_MERCHANT = "param_merchant";

    //Pinpad BT
    public static final String PINPAD_MODEL = "BP50";
    public static final String PINPAD_BRAND = "MIRIVO";

    //FORMAT
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));

    //Result values
    public static final int RESULT_CODE_OK = 1;
    /**
     * The values are not in order: cancel is 0, OK is 1 and error is 3. Compare against these
     * constants, not against written numbers.
     */
    public static final int RESULT_CODE_CANCEL = 0;
    public static final int RESULT_CODE_ERROR = 3;

    //Events:
    public static final int MPOS_EVENT_INITIALIZATION = 1;
    /**
     * Event ids are defined out of numeric order (5 comes before 3, 7 before 6). Each id is a
     * separate value, not a position in a sequence.
     */
    public static final int MPOS_EVENT_AUTHORIZATION = 2;
    public static final int MPOS_EVENT_HISTORY = 5;
    public static final int MPOS_EVENT_CANCELLATION = 3;
    public static final int MPOS_EVENT_LOGIN = 7;
    public static final int MPOS_EVENT_PAIRING = 6;

    // Preferences
    public static final String PREF_LOGIN_REMEMBER = "pref_login_rember";
    /**
     * PREF_LOGIN is the name of the SharedPreferences file. PREF_LOGIN_REMEMBER and
     * PREF_LOGIN_DATE are keys inside that file, as MPOSHelper uses them.
     */
    public static final String PREF_LOGIN = "pref_login";
    public static final String PREF_LOGIN_DATE = "pref_login_date";

    // MPOS TYPE DATA
    public static final String MPOS_TYPE_MAGNETIC_CARD = "901";
    /**
     * Card data type codes, kept as strings so leading zeros such as in "051" are not lost.
     */
    public static final String MPOS_TYPE_SMART_CARD = "051";

    //confirmation
    public static final String FRAGMENT_TAG_INPUT = "InputMount";
    /**
     * Fragment tags. A fragment added under one of these must be found with the same string.
     */
    public static final String FRAGMENT_TAG_DNI = "Dni";
    public static final String FRAGMENT_TAG_EMAIL = "Email";
    public static final String FRAGMENT_TAG_SIGNATURE = "Signature";
    public static final String FRAGMENT_TAG_STATE = "State";
    public static final String FRAGMENT_TAG_VOUCHER = "Voucher";
    public static final String FRAGMENT_TAG_PROGRESSDIALOG = "fragment_dialog_fragment";

    //messages
    public static final String MPOS_MESSAGE_NO_INTERNET = "No hay conexión a internet, verifique su conexión";
    /**
     * The embedded \n splits the text over two lines wherever it is shown. Other messages below
     * use the same style.
     */
    public static final String MPOS_MESSAGE_NOT_FOUND = "Pinpad no reconocido.\nComunicarse con VisaNet.";
    public static final String MPOS_MESSAGE_NOT_REGISTERED = "Terminal no encontrado.\nComunicarse con VisaNet.";
    public static final String MPOS_MESSAGE_ERROR_GENERAL = "Reiniciar la aplicación.";
    public static final String MESSAGE_PINPAD_TRY_AGAIN = "Intente de nuevo";
    public static final String MESSAGE_PINPAD_WAIT = "No retire la tarjeta";
    public static final String MESSAGE_PINPAD_READY = "Pinpad listo para\noperar";
    public static final String MESSAGE_PINPAD_TRANSACTION_READY = "Listo para procesar\nNo retire la tarjeta";
    public static final String MESSAGE_PINPAD_TRANSACTION_MAGNETIC_CARD_READY = "Listo para procesar";
    public static final String MESSAGE_PINPAD_NOT_INITIALIZED = "Pinpad no esta\ninicializado";
    public static final String MESSAGE_PINPAD_NOT_FOUND = "Pinpad no encontrado";
    public static final String MESSAGE_PINPAD_PAIRED = "Pinpad conectado";
    public static final String MESSAGE_PINPAD_PIN_EXPIRED = "Tiempo de espera terminado, intente de nuevo";
    public static final String MESSAGE_PINPAD_PIN_CANCELED = "Operación cancelada";
    public static final String MESSAGE_PINPAD_PIN_NO_VALID = "Pin no válido";
    public static final String MESSAGE_PINPAD_WAIT_PINPAD = "Por favor espere";
    public static final String MESSAGE_PINPAD_TRANSACTION_SUCCESSFUL = "Transaccion \nexitosa";
    public static final String MESSAGE_PINPAD_TRANSACTION_DENIED = "Transaccion \ndenegada";
    public static final String MESSAGE_PINPAD_TRANSACTION_ABORTED = "Transaccion \nabortada";
    public static final String MESSAGE_VOUCHER_CREDIT = "ACEPTO PAGAR AL EMISOR DE LA TARJETA EL IMPORTE ANOTADO EN EL TITULO";
    public static final String MESSAGE_VOUCHER_DEBIT = "CON EL USO DE MI CLAVE SECRETA AUTORIZO ESTA TRANSACCION";

    public static final String ERROR_INESPERADO = "Error inesperado";

    //mpos status
    public static final String STATUS_AUTHORIZED = "AUTHORIZED";
    /**
     * Status strings that incoming transaction status values are compared with. They must match
     * exactly, including upper case.
     */
    public static final String STATUS_DENIED = "DENIED";
    public static final String STATUS_REFUNDED = "REFUNDED";

    //Errores:
    public static final int CODE_MPOS_MESSAGE_NO_INTERNET = 501;
    /**
     * The error codes are not consecutive: 505 and 506 are not defined here. Each of these ten
     * codes has an entry in errorMap.
     */
    public static final int CODE_MPOS_MESSAGE_NO_PAIR = 502;
    public static final int CODE_MPOS_MESSAGE_NO_BLUETOOTH = 503;
    public static final int CODE_MPOS_MESSAGE_NOT_FOUND = 504;
    public static final int CODE_MPOS_MESSAGE_CANCEL = 507;
    public static final int CODE_MPOS_MESSAGE_BLUETOOTH_OFF = 508;
    public static final int CODE_MPOS_MESSAGE_NO_INITIALIZED = 509;
    public static final int CODE_MPOS_MESSAGE_INVALID_AMOUNT_1 = 510;
    public static final int CODE_MPOS_MESSAGE_INVALID_AMOUNT_2 = 511;
    public static final int CODE_MPOS_MESSAGE_INVALID_REFERENCE = 512;

    // Mapeo mensajes
    public static final Map errorMap = new HashMap() {{
        put(CODE_MPOS_MESSAGE_NOT_FOUND, MPOS_MESSAGE_NOT_FOUND);
        put(CODE_MPOS_MESSAGE_CANCEL, "Operación cancelada.");
        put(CODE_MPOS_MESSAGE_NO_PAIR, "Verifique la conexión con el mPOS");
        put(CODE_MPOS_MESSAGE_NO_BLUETOOTH, "Bluetooth no soportado en este equipo");
        put(CODE_MPOS_MESSAGE_BLUETOOTH_OFF, "El Bluetooth está apagado");
        put(CODE_MPOS_MESSAGE_NO_INITIALIZED, "No se pudo inicializar el terminal");
        put(CODE_MPOS_MESSAGE_INVALID_AMOUNT_1, "Monto máximo hasta 99999.99");
        put(CODE_MPOS_MESSAGE_INVALID_AMOUNT_2, "Monto debe ser mayor a 0.01");
        put(CODE_MPOS_MESSAGE_INVALID_REFERENCE, "Número de referencia no debe exceder de 15 caracteres");
        put(CODE_MPOS_MESSAGE_NO_INTERNET, MPOS_MESSAGE_NO_INTERNET);
    }};

}
