/*
 * Static helpers for the Android screens: fragment swaps in R.id.fragment_container, keyboard
 * control, alert dialogs, and window resizing based on the screen size in inches that
 * DisplayHelper reports. It also holds input checks, Base64 and hex conversions, reading one EMV
 * tag from a Pinpad, building a device identifier from hashes, and storing the login flag and
 * login time in the Constants.PREF_LOGIN preferences file. None of the methods keeps state between
 * calls, apart from what they write to SharedPreferences and the window attributes they set on the
 * given activity.
 */
package pe.telteza.visanet.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pe.telteza.visanet.R;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.util.DisplayHelper;

public class MPOSHelper {

    /**
     * isValidPassword uses letter and digit with find(), so one matching character anywhere in the
     * string is enough.
     */
    public static Pattern letter = Pattern.compile("[a-zA-Z]");
    public static Pattern digit = Pattern.compile("[0-9]");
    public static Pattern special = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]");

	//Size class
    private static final double SCREEN_INCH_MEDIUM  = 5.2;
    private static final double SCREEN_INCH_LARGE   = 7.0;
    private static final double SCREEN_INCH_XLARGE  = 10.0;

    /**
     * Add fragment method
     *
     * @param activity
     * @param fragment
     */
    public static void addFragmentToBackStack(FragmentActivity activity, Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add keeps the current fragment underneath the new one. The class name is recorded as the
        // back stack entry, so removeFragmentFromBackStack brings the earlier fragment back.
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }


    /**
     * replace fraagment
     * @param activity
     * @param fragment
     */
    public static void replaceFragmentToBackStack(FragmentActivity activity, Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace is not put on the back stack, so popping the back stack cannot restore the
        // fragment it removes.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * remove fraagment
     * @param activity
     */
    public static void removeFragmentFromBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        //Remove the current fragment and go to the previous Fragment in the backStack.
        fragmentManager.popBackStack();
    }

    /**
     * Hide teclado
     * @param edit
     * @param context
     */
    public static void hideKeyboard(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Show keyboard
     * @param edit
     * @param context
     */
    public static void showKeyboard(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
    }

    /**
     * Metodo generico para muestra mensajes
     * @param context
     * @param message
     */
    public static void showAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getText(R.string.app_library_name));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    public static void showAlertDialog(Context context, MPOSError error) {
        showAlertDialog(context, error.getMessage());
    }

    public static void showFinishAlertDialog(final Activity activity, final String message) {
        if(activity != null) {
            // The dialog is built on the UI thread, so this method may be called from any thread.
            // When activity is null nothing is shown.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getResources().getText(R.string.app_library_name));
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // The activity ends only after the user presses OK, not when
                                    // the dialog first appears.
                                    activity.finish();
                                }
                            });
                    builder.show();
                }
            });
        }
    }

    public static void showAlertDialogWithAction(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getText(R.string.app_library_name));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener);
        builder.show();
    }

    /**
     * validate DNI
     * @param dni
     * @return
     */
    public static boolean validateDNI(String dni) {
        // Since && binds before ||, the result is true for null, for the empty string, or for a
        // length from 7 to 12. So "1234567" is accepted, "123456" is rejected and "" is accepted.
        // Only the length is checked, not which characters are used.
        if (dni != null && dni.length() >= 7 && dni.length() <= 12  || dni == null || dni.length() == 0) {
            return true;
        }
        return false;
    }



    /**
     * validate pss
     * @param password
     * @return
     */
    public final static boolean isValidPassword(String password) {
        // Length is not checked. "abc123" passes and "abcdef" fails. A null password throws
        // NullPointerException from matcher.
        Matcher hasLetter = letter.matcher(password);
        Matcher hasDigit = digit.matcher(password);
        return hasLetter.find() && hasDigit.find();
    }

    /**
     * validate email
     * @param email
     * @return
     */
    public static boolean isValidEmail(String email) {
        // null and "" are rejected here before the platform email pattern is applied.
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /** Resizes the activity window to a floating dialog size depending on the screen size **/
    public static boolean makeFloatingDialog(Activity activity){
        int width, height, orientation;
        float divX = 1, divY = 1;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        double screenSize = DisplayHelper.getScreenSizeInch(activity);
        Log.d(Constants.APP_NAME, "screenSize: " + screenSize);

        // These checks run one after another and each later one overwrites the earlier result. So
        // 6 inches gives 1.2/1.1, 8 inches gives 1.8/1.2 and 11 inches gives 2.0/1.2, while
        // exactly 5.2 keeps 1/1.
        if (screenSize > SCREEN_INCH_MEDIUM) {
            divX = 1.2f;
            divY = 1.1f;
        }
        if (screenSize > SCREEN_INCH_LARGE) {
            divX = 1.8f;
            divY = 1.2f;
        }
        if (screenSize > SCREEN_INCH_XLARGE) {
            divX = 2.0f;
            divY = 1.2f;
        }
        width = (int) (size.x / divX);
        // In portrait both sides are divided by divX. A 1080x1920 screen at 6 inches gives 900 by
        // 1600 before the status bar adjustment.
        height = (int) (size.y / divX);
        orientation = DisplayHelper.getScreenOrientation(activity);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation ==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            // Only in landscape does the height use divY instead.
            height = (int) (size.y / divY);
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The status bar height is subtracted and WINDOW_MARGIN (10) is added. With the 1600 above
        // and a 60 px status bar this gives 1550.
        params.height = height - DisplayHelper.getStatusBarHeight(activity) + Constants.WINDOW_MARGIN;
        params.width = width;
        activity.getWindow().setAttributes(params);

        // Returns true in every case once the window attributes have been applied.
        return true;
    }

    public static boolean makeFloatingDialogHorizontal(Activity activity){
        int width;
        float divX = 1;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        double screenSize = DisplayHelper.getScreenSizeInch(activity);
        Log.d(Constants.APP_NAME, "screenSize: " + screenSize);

        // Below 7 inches the window is left unchanged and false is returned. Exactly 7.0 passes
        // this check but neither branch below, so divX stays 1 and the window gets the full width.
        if (screenSize < SCREEN_INCH_LARGE){
            return false;
        }

        if (screenSize > SCREEN_INCH_LARGE) {
            divX = 1.1f;
        }
        if (screenSize > SCREEN_INCH_XLARGE) {
            // Above 10 inches the divisor goes back to 1.0, the full width. Between 7 and 10
            // inches a 1920 px width becomes 1745.
            divX = 1.0f;
        }
        width = (int) (size.x / divX);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = width;
        activity.getWindow().setAttributes(params);

        return true;
    }

    public static boolean isPhone(Activity activity){
        double screenSize = DisplayHelper.getScreenSizeInch(activity);
        Log.d(Constants.APP_NAME, "screenSize: " + screenSize);

        // Uses the same 7-inch line as makeFloatingDialogHorizontal, so exactly 7.0 does not count
        // as a phone.
        if (screenSize < SCREEN_INCH_LARGE){
            return true;
        }

        return false;
    }


    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 drops any alpha channel. Base64.DEFAULT breaks the output into
        // lines, and decodeBase64 accepts that form when it decodes with the same flag.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        if(MPOSSessionObject.IS_LOG_ENABLED) Log.i(Constants.APP_NAME, imageEncoded);
        return imageEncoded;
    }

    public static Bitmap decodeBase64(String image) {
        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image it can decode. Base64.decode
        // throws IllegalArgumentException on malformed input.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }



    public static String completeWithZeros(String mount, int max) {
        // Pads on the left up to max characters, so ("123", 5) gives "00123". A value already max
        // or longer is returned unchanged, never cut.
        int complete = max - mount.length();
        String cmount = mount;
        if(complete > 0) {
            String zeros = "";
            for(int i = 0; i < complete; i++) {
                zeros += "0";
            }
            cmount = zeros + mount;
        }
        return cmount;
    }

    public static String maskCardData(String data) {
        // If a ';' is present, only the text after the first one is kept. The rest is split on
        // '=', and if that does not give exactly two parts it is split on 'D'. The first part is
        // returned, so the digits before the separator. Text with neither separator comes back
        // whole.
        int indexSmartData = data.indexOf(";");

        if(indexSmartData >= 0) {
            data = data.substring(indexSmartData+1); // Extraer tarjeta
        }
        String[] dataSplit = data.split("=");
        if(dataSplit.length != 2) {
            dataSplit = data.split("D");
        }
        String cardNumber = dataSplit[0];
        return cardNumber;
    }

    public static String readTagAsString(Pinpad pinpad, int id) throws IOException {
        byte[] b;
        Tag tag;

        // Create tag
        tag = new Tag(id);
        // The tag id is encoded as TLV tag bytes and sent to the pinpad. Any IOException from the
        // device is passed on to the caller.
        b = tag.getBytes();
        // Read tag from DES encrypted BLOB
        b = pinpad.emvGetTags3DESCBC(0x03, 0x02, b);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // When formatted with %02X, a byte is treated as unsigned, so -1 becomes "FF" and 10
            // becomes "0A". The output is uppercase hex with two characters per byte, the same as
            // parseToHex.
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    public static byte[] decode(String hex) {
        return HexUtil.hexStringToByteArray(hex, ' ');
    }

    public static String parseToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static float round(float f) {
        // Rounds to two decimals through Math.round on the value times 100. For example 1.236f
        // becomes 123.6, then 124, then 1.24.
        return (float) Math.round((f * 100f)) / 100f;
    }

    public static long generateRandomTransaction() {
        // floor of random times 900000000 is between 0 and 899999999. After adding 10000000 the
        // result is between 10000000 and 909999999.
        return (long) Math.floor((Math.random() * 900000000)) + 10000000;
    }

    /**
     * Device identifier, falling back to the ANDROID_ID
     * @param context
     * @return
     */
    public static String generateDeviceId(Context context) {
        String result = buildDeviceIdentifier(context);
        if (result == null) {
            // The fallback is the raw ANDROID_ID setting.
            result =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return result;
    }

    /**
     * Builds an identifier from the hashes of the ANDROID_ID and the telephony device id
     * @param context
     * @return
     */
    private static String buildDeviceIdentifier(Context context) {
        // The placeholder strings mean hashCode can still be computed when a lookup returns null
        // or throws, for example when the telephony call is refused. Exceptions are swallowed so
        // that both identifier parts are always produced.
        String imei = "NoTelephonyId";
        String androidId = "NoAndroidId";
        try {
            imei = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei == null)
                imei = "NoTelephonyId";
        } catch (Exception ex) {
        }
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null)
                androidId = "NoAndroidId";
        } catch (Exception ex) {
        }
        String identifier = "0000-0000-1111-1111";
        try {
            // Each hash gives two groups of four hex characters, so the identifier has four
            // groups, such as "0000-002a-" followed by the second hash's groups.
            identifier = getStringIntegerHexBlocks(androidId.hashCode()) + "-" +
                    getStringIntegerHexBlocks(imei.hashCode());
        } catch (Exception e) {
            identifier = "0000-0000-1111-1111";
        }
        return identifier;
    }

    public static String getStringIntegerHexBlocks(int id) {
        String result = "";
        String identifier = Integer.toHexString(id);
        // Integer.toHexString gives at most 8 characters, so the fill length is between 0 and 7
        // and never negative. Negative ids already give all 8 characters.
        char[] fill = new char[8-identifier.length()];
        Arrays.fill(fill, '0');
        String filled = new String(fill)+identifier;
        int c = 0;
        // Characters are added from the right, with a dash in front of every fourth one. For 42
        // the padded "0000002a" becomes "-0000-002a", and the leading dash is removed next, giving
        // "0000-002a".
        for(int i=filled.length()-1 ; i >= 0 ; i--) {
            c++;
            result = filled.substring(i,i+1)+result;
            if(c==4) {
                result = "-"+result;
                c=0;
            }
        }
        if(result.startsWith("-"))
            result = result.substring(1,result.length());
        return result;
    }

    public static void saveCheckLogin(boolean isRember, Context context) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and its boolean result is
        // ignored.
        SharedPreferences settings = context.getSharedPreferences(Constants.PREF_LOGIN, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.PREF_LOGIN_REMEMBER, isRember);
        editor.commit();
    }

    public static boolean getCheckLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PREF_LOGIN, 0);
        // Returns false if the flag was never saved or has been cleared.
        return settings.getBoolean(Constants.PREF_LOGIN_REMEMBER, false);
    }

    public static void saveDateLogin(Date date, Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PREF_LOGIN, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as epoch milliseconds. getDateLogin returns 0 when nothing is stored, so 0 means
        // no saved login time.
        editor.putLong(Constants.PREF_LOGIN_DATE, date.getTime());
        editor.commit();
    }

    public static long getDateLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PREF_LOGIN, 0);
        return settings.getLong(Constants.PREF_LOGIN_DATE, 0);
    }

    public static void clearLoginData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.PREF_LOGIN, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the two login keys are removed. Any other entries in the same file are kept.
        editor.remove(Constants.PREF_LOGIN_REMEMBER);
        editor.remove(Constants.PREF_LOGIN_DATE);
        editor.commit();
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // The result is positive when date2 is later than date1. TimeUnit.convert truncates toward
        // zero, so 90 minutes expressed in HOURS gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

}
