package com.fennotix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.fennotix.LaunchActivity;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.contacts.ContactsApiDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

/**
 * Static helpers for file I/O, toasts, activity launching, hashing and device info. Most helpers
 * use the application context from TinyApplication, so they work without an Activity.
 */
public class Utils {
    private final static String TAG = "utils";

    /**
     * Appends input message to the specified file. Writes log date time for each
     * message.
     *
     * @param message
     * @param fileName
     */
    public static final void persistentLog(final String message,
                                           final String fileName) {
        try {
            // Log files go to the downloads directory, one line per message in the form
            // "<timestamp> - <message>".
            File logFile = new File(Storage.getDownloadsDirPath(), fileName);

            // If the file can't be created, the message is dropped after logging the error.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (Throwable t) {
                    String errMessage = "Fail in persistentLog() logFile: "
                            + logFile;
                    Log.e(TAG, errMessage, t);
                    return;
                }
            }

            BufferedWriter bw = null;
            try {
                // Append mode, so earlier lines are kept.
                FileWriter fw = new FileWriter(logFile, true);
                bw = new BufferedWriter(fw);
                String logDate = LocalDateTime.now().toString();
                bw.append(logDate);
                bw.append(" - ");
                bw.append(message);
                bw.newLine();
            } catch (Throwable t) {
                Log.e(TAG, "Fail in persistentLog()", t);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (Throwable t) {
                        Log.e(TAG,
                                "Fail while closing the buffered writer.", t);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in persistentLog()", t);
        }
    }

    /**
     * Appends the message to the app's geo log file.
     *
     * @param message
     */
    public static final void persistentGeoLog(final String message) {
        // App id "42" gives the file name "42_GEO.log".
        final String fileName = TinyApplication.getAppId().concat("_GEO.log");
        persistentLog(message, fileName);
    }

    /**
     * Appends the message to the app's analytics log file. Used for debug
     * purposes when needed.
     *
     * @param message
     */
    public static final void persistentAnalyticsLog(final String message) {
        final String fileName = TinyApplication.getAppId().concat(
                "_ANALYTICS.log");
        persistentLog(message, fileName);
    }

    /**
     * Uses {@link Patterns#EMAIL_ADDRESS} from the SDK to check if the email is
     * looking valid.
     *
     * @param email
     * @return
     */
    public static final boolean isValidEmail(final String email) {
        // null and "" return false without reaching the pattern matcher.
        return Strings.isNullOrEmpty(email) ? false : Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void startActivity(final Activity starter,
                                     final Class<?> activityClass,
                                     final int... intentFlags) {
        // Plain start: no result is requested and resultCode stays null.
        startActivity(starter, activityClass, false, null, intentFlags);
    }

    public static void startActivity(final Activity starter,
                                     final Class<?> activityClass,
                                     final boolean startForResult,
                                     final Integer resultCode,
                                     final int... intentFlags) {
        Preconditions.checkNotNull(starter, "Starter activity can't be null");
        Preconditions.checkNotNull(activityClass,
                "Activity class object can't be null");

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Launching activity:" + activityClass.getName());
            Log.d(TAG, "Intent flags: " + Arrays.toString(intentFlags));
        }

        Intent startActivity = new Intent(starter, activityClass);

        // Add flags, if any.
        for (int flag : intentFlags) {
            startActivity.addFlags(flag);
        }

        // startForResult true needs a non-null resultCode. Unboxing a null Integer throws a
        // NullPointerException.
        if (startForResult) {
            starter.startActivityForResult(startActivity, resultCode);
        } else {
            starter.startActivity(startActivity);
        }

        // Finish the starter activity, otherwise it remains in the
        // back stack with other activities.
        starter.finish();
    }

    /**
     * This method converts dp unit to equivalent device specific value in
     * pixels.
     *
     * @param dp      A value in dp (Device independent pixels). Unit to convert.
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent PX equivalent to dp depending on device
     * density
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. The int densityDpi is divided by a float, so nothing is
        // truncated: 10dp at 240 dpi gives 15px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into db
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 15px at 240 dpi gives 10dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static File writeToFile(File file, String message, boolean append) {
        FileWriter writer = null;
        try {
            // For a bare file name getParentFile() returns null. The NullPointerException is
            // caught below and nothing is written.
            file.getParentFile().mkdirs();
            // Third parameter 'append'.
            writer = new FileWriter(file, append);
            writer.write(message);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to write to: "
                    + file.getAbsolutePath(), t);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close FileWriter: ", e);
                }
            }
        }
        // The file is returned even if writing failed, so callers can't tell success from failure.
        return file;
    }

    /**
     * Writes the message to the specified file.
     *
     * @param file
     * @param message
     */
    public static File writeToFile(File file, String message) {
        // Default is the 'file is overwritten' hence you get always only the last message.
        // To append change the third parameter to true.
        return writeToFile(file, message, false);
    }

    /**
     * Writes the message to the specified file.
     *
     * @param filePath
     * @param message
     */
    public static File writeToFile(String filePath, String message, boolean append) {
        File file = new File(filePath);
        return writeToFile(file, message, append);
    }

    /**
     * Writes the message to the specified file.
     *
     * @param filePath
     * @param message
     */
    public static File writeToFile(String filePath, String message) {
        File file = new File(filePath);
        // Default is the 'file is overwritten' hence you get always only the last message.
        // To append change the third parameter to true.
        return writeToFile(file, message, false);
    }

    /**
     * Reads the contents of the provided file and returns them back as a
     * String.
     *
     * @param file
     * @return String value of the file contents
     */
    public static String readFile(File file) {
        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader(file);

            // Wrap FileReader in BufferedReader.
            bufferedReader = new BufferedReader(fileReader);

            String dataLine = null;

            // Read file line by line until NULL is found.
            while ((dataLine = bufferedReader.readLine()) != null) {
                // Every line, the last included, ends with '\n', and "\r\n" endings become '\n'.
                // "a\r\nb" gives "a\nb\n". On failure the content read so far is returned, so an
                // unreadable file gives "".
                content.append(dataLine).append('\n');
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read file contents for: "
                    + file.getPath(), t);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // No option but to report this, can't help otherwise.
                    Log.e(TAG, "Can't close BufferedReader: ", e);
                }
            }
        }
        return content.toString();
    }

    /**
     * Reads the contents of the provided file and returns them back as a
     * String.
     *
     * @param filePath
     * @return String value of the file contents
     */
    public static String readFile(String filePath) {
        // Read file from assets.
        if (filePath.contains("/android_asset/")) {
            return readAssetFile(filePath);
        }

        File file = new File(filePath);
        return readFile(file);
    }

    /**
     * Returns true if some kind of network is present on the device, otherwise
     * false. <br/>
     * <br/>
     * Note: You need to put
     * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"
     * /> In the Manifest file, for the current context to have access.
     *
     * @param context
     * @return true, when internet connection is detected and is OK, otherwise
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            // No active network counts as unavailable.
            available = activeNetwork != null ? activeNetwork.isConnected()
                    : false;
        } catch (Throwable t) {
            // Any failure, such as a SecurityException when the permission is missing, leaves the
            // result false.
            Log.e(TAG, "Error in isNetworkAvailable(Context)", t);
        }
        return available;
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return true if is available for write else false
     */
    public static boolean isExternalStorageWriteable() {
        boolean writable;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable. Read-only and every other state give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            writable = false;
        } else {
            writable = false;
        }
        return writable;
    }

    public static void createContactIfNotExists() {
        final Context context = TinyApplication.getInstance().getApplicationContext();

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Creating builder for ContactsApiDriver");
        }
        // The driver is built from the application context, so no Activity is needed.
        ContactsApiDriver.Builder builder = new ContactsApiDriver.Builder(context);

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Building the ContactsApiDriver implementation.");
        }
        ContactsApiDriver contactsApiDriver = builder.build();

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Creating the contact via the obtained driver.");
        }
        contactsApiDriver.createContactIfNotExists();
    }

    public static void createShortcutOnDesktop(final Context context) {
        Intent shortcutIntent = new Intent();
        String packageInManifest = context.getPackageName();
        String launchActivityFullName = LaunchActivity.class.getName();

        final String msg = "packageInManifest=" + packageInManifest
                + ", launchActivityFullName=" + launchActivityFullName;
        if (TinyApplication.DEBUG) {
            Log.d(TAG, msg);
        }

        // The shortcut launches LaunchActivity by class name within this package.
        shortcutIntent.setClassName(packageInManifest, launchActivityFullName);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent putShortCutIntent = new Intent();
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // Set the title of the shortcut which will appear under the icon on the
        // desktop.
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context
                .getResources().getString(R.string.app_name));
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context,
                        R.drawable.icon));
        // Set the boolean property to true to prompt the user to add the
        // shortcut if necessary.
        putShortCutIntent.putExtra("duplicate", true);
        putShortCutIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // The shortcut is only added if the launcher handles INSTALL_SHORTCUT. Otherwise the
        // broadcast has no effect.
        context.sendBroadcast(putShortCutIntent);
    }

    public static String hashUrlString(String urlString) {
        if (urlString == null) {
            Log.e(TAG, "Cannot hash urlString which is null.");
            return null;
        }
        // String.hashCode() is 32-bit and may be negative, so the result can start with "-", and
        // different URLs can give the same value. "a" gives "97".
        String hashedValue = String.valueOf(urlString.hashCode());
        if (TinyApplication.VERBOSE) {
            Log.v(TAG, "Hashed " + urlString + " => " + hashedValue);
        }
        return hashedValue;
    }

    public static void showToastNoNetwork() {
        Context context = getContext();
        String message = context.getString(R.string.no_network_connection_toast);

        showToast(message, Gravity.CENTER);
    }

    /**
     * Shows a toast if TinyApplication.DEBUG_TOASTS_ENABLED is true,
     * otherwise nothing happens.
     *
     * @param toastMessage Message to show.
     */
    public static void showDebugToast(final CharSequence toastMessage) {
        if (TinyApplication.DEBUG_TOASTS_ENABLED) {
            // Debug toasts show at the top and stay longer than the default.
            showToast(toastMessage, Gravity.TOP, Toast.LENGTH_LONG);
        }
    }

    public static void showToast(final CharSequence toastMessage) {
        int defaultGravity = Gravity.BOTTOM;
        showToast(toastMessage, defaultGravity);
    }

    public static void showToast(final CharSequence toastMessage,
                                 final int toastGravity) {
        int defaultLength = Toast.LENGTH_SHORT;
        showToast(toastMessage, toastGravity, defaultLength);
    }

    public static void showToast(final CharSequence toastMessage,
                                 final int toastGravity,
                                 final int length) {
        // null or empty messages are logged and no toast is shown.
        if (toastMessage == null || toastMessage.length() < 1) {
            Log.e(TAG, "Toast message parameter is blank.");
            return;
        }

        // Failures here, such as showing a toast from a thread without a Looper, are logged and
        // not thrown.
        try {
            Context context = getContext();
            int duration = length; // SHORT, LONG.
            Toast toast = Toast.makeText(context, toastMessage, duration);
            toast.setGravity(toastGravity, 0, 0);

            toast.show();
        } catch (Throwable t) {
            String logMessage = "Failed to show Toast: ";
            Log.e(TAG, logMessage, t);
        }
    }

    public static String formatDate(Date date) {
        if (date == null) {
            Log.w(TAG, "The input parameter date is null, returning null.");
            return null;
        }

        // A new SimpleDateFormat on each call, because instances are not thread-safe. Locale.UK
        // fixes the digits and the time uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
        return dateFormat.format(date);
    }

    private static String readAssetFile(String filePath) {
        Context context = getContext();
        String subdir = "/android_asset/";
        // Keeps only the part after the marker, which is the path AssetManager expects.
        // "/android_asset/pages/a.html" gives "pages/a.html".
        int pos = filePath.indexOf(subdir) + subdir.length();
        String fileNameInAssets = filePath.substring(pos);
        // Load the contents from assets.
        AssetManager am = context.getAssets();
        InputStream is;
        String htmlContents = "";
        try {
            is = am.open(fileNameInAssets);
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String mLine;
            mLine = br.readLine();
            while (mLine != null) {
                // Lines are joined with no separator, unlike readFile(File). "a\nb" becomes "ab".
                // On an IOException the text read so far, or "", is returned.
                htmlContents += mLine;
                mLine = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to read asset file: ", e);
        }
        return htmlContents;
    }

    private static Context getContext() {
        Context context = TinyApplication.getInstance()
                .getApplicationContext();
        return context;
    }

    /**
     * @return device model name (manufacturer + model name).
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive check that avoids repeating the manufacturer. Manufacturer "abc" and
        // model "abc 1" give "Abc 1", while model "ABC 1" gives "Abc ABC 1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is changed. The rest keeps its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns true if some kind of network is present
     *
     * @return true if some kind of network is present, otherwise false.
     */
    public static boolean isNetworkAvailable() {
        Context context = TinyApplication.getInstance()
                .getApplicationContext();
        return isNetworkAvailable(context);
    }

    /**
     * Generates a SHA512 encoding of the input String and provides the coded
     * output as Base64 string.
     *
     * @return SHA512(Base64) representation of the input, or null if calculation
     * failed.
     */
    public static final String sha512(String input) {
        String sha512 = null;
        try {
            // Uses the platform default charset. A null input throws here, is caught, and null is
            // returned.
            byte[] inputBytes = input.getBytes();
            MessageDigest mDigest = MessageDigest.getInstance("SHA-512");
            mDigest.update(inputBytes);
            // A SHA-512 digest is 64 bytes, which Base64 turns into 88 characters. NO_WRAP keeps
            // them on one line with no trailing newline.
            sha512 = Base64.encodeToString(mDigest.digest(), Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in sha512()", t);
        }
        return sha512;
    }

    public static String bundleAsString(final Bundle bundle) {
        if (bundle == null) {
            return "BUNDLE_IS_NULL";
        }

        String out = "";
        try {
            for (String key : bundle.keySet()) {
                // Values are rendered with their toString(). A key with a null value shows "null".
                out += " " + key + " => " + bundle.get(key) + ";";
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in bundleAsString()", t);
        } finally {
            // Runs in finally, so a partial listing is still wrapped when iteration fails. An
            // empty bundle gives "Bundle{}".
            out = "Bundle{" + out + "}";
        }
        return out;
    }
}
