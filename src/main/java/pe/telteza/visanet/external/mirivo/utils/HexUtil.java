package pe.telteza.visanet.external.mirivo.utils;

/**
 * Hex text to bytes and back.
 */
public class HexUtil {

    /**
     * Uppercase hex with a space between bytes, e.g. {0x3B, 0x00} gives "3B 00".
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // %02X prints a negative byte as its unsigned value, e.g. (byte) 0x9F gives "9F", not
            // a minus sign.
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, either case, e.g. "9f26" gives {0x9F, 0x26}.
     */
    public static byte[] hexStringToByteArray(String s) {
        // With an odd length the last digit is ignored; a pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps values above 0x7F, e.g. "9f" is 159 and becomes -97.
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Same as hexStringToByteArray(String) once every separator is removed, e.g. "3B 00" with ' '.
     */
    public static byte[] hexStringToByteArray(String s, char separator) {
        return hexStringToByteArray(s.replace(String.valueOf(separator), ""));
    }
}
