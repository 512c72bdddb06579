/*
 * Static helpers for the app, extending BundleUtils: image sampling and square thumbnail cropping,
 * MAC address normalizing and formatting, date formatting and parsing in the default time zone,
 * menu title localization, NFC tag checks, a key-interleaving helper and an HTTPS GET that returns
 * the response body. The methods share no state. The few that call each other are loadThumbnail,
 * which uses calculateInSampleSize before its second decode, and the two menu localizers, which
 * map item ids through getMenuTitleRes. Likewise, formatKeyAddress goes through normalizeMac, and
 * fetchRemoteContent reads its reply through readStream.
 */
package io.nold.keychain.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.log.BundleUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class AppUtils extends BundleUtils {

    /** Used for constructing hex representations. */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Picks the BitmapFactory sample size from bounds already decoded into options: the smaller of
     * the floored height and width ratios, never below 1. For a 4000×3000 image with 1000×1000
     * requested, the ratios floor to 3 and 4, so 3 is returned; an image already within both
     * limits keeps 1.
     */
    @SuppressWarnings("unused")
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final float minimumHeightReduction = ((float) height / (float) reqHeight);
            final float minimumWidthReduction = ((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee a final image with both dimensions larger than or
            // equal to the requested height and width.
            inSampleSize = (int) Math.max(Math.min(Math.floor(minimumHeightReduction),
                    Math.floor(minimumWidthReduction)), 1);
        }

        return inSampleSize;
    }

    /**
     * Maps a menu item id to its title string resource; 0 means the id has no mapping, and both
     * menu localizers skip such items.
     */
    private static int getMenuTitleRes(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                return R.string.menu_Edit;
            case R.id.action_change:
                return R.string.menu_Change;
            case R.id.action_done:
                return R.string.menu_Done;
        }

        return 0;
    }

    /**
     * Create a Bitmap cropped to its central square
     *
     * @param pathSource the source Uri of the file
     * @param width      the requested width, used to choose the sample size
     * @param height     the requested height, used to choose the sample size
     * @return A square Bitmap whose side is the shorter side of the decoded image
     * @throws IOException if unable to access or manipulate the file.
     */
    @SuppressWarnings("unused")
    public static Bitmap loadThumbnail(Context context, String pathSource, int width, int height)
            throws IOException {
        final Uri originUri = Uri.parse(pathSource);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds, filling outWidth and outHeight without
        // allocating pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        InputStream fis = context.getContentResolver().openInputStream(originUri);
        BitmapFactory.decodeStream(fis, null, options);
        fis.close();

        final Bitmap originBitmap;
        final Matrix transformation = new Matrix();
        final int newRef;
        final int side;

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        // The stream is opened again because the bounds pass has already consumed the first one.
        fis = context.getContentResolver().openInputStream(originUri);
        originBitmap = BitmapFactory.decodeStream(fis, null, options);
        fis.close();

        // Worked example: a decoded 300×200 bitmap gives newRef 200 and side 50, so the crop
        // starts at x 50 with width 300 − 100 = 200. An odd difference such as 301×200 still
        // leaves a width of 201, which the final scale squares off.
        newRef = Math.min(originBitmap.getWidth(), originBitmap.getHeight());
        side = Math.abs(originBitmap.getWidth() - originBitmap.getHeight()) >> 1;

        final Bitmap b;
        // Wide or square images are trimmed left and right, tall ones top and bottom; the identity
        // Matrix applies no transform.
        if (originBitmap.getWidth() >= originBitmap.getHeight()) {
            b = Bitmap.createBitmap(originBitmap, side, 0,
                    originBitmap.getWidth() - (side << 1),
                    originBitmap.getHeight(),
                    transformation,
                    false);
        } else {
            b = Bitmap.createBitmap(originBitmap,
                    0, side,
                    originBitmap.getWidth(),
                    originBitmap.getHeight() - (side << 1),
                    transformation,
                    false);
        }

        // Scaling to newRef×newRef makes the result exactly square even when the crop left one
        // extra pixel.
        return Bitmap.createScaledBitmap(b, newRef, newRef, false);
    }

    /**
     * Builds a KeyId from bundle extras: device_address upper-cased, relay (0 when absent, as
     * Bundle.getInt defaults) and account_id. A missing device_address makes toUpperCase throw
     * NullPointerException.
     */
    @SuppressWarnings("unused")
    public static KeyId deviceKeyFromBundle(Bundle b) {
        final String address = b.getString("device_address").toUpperCase();
        final int relay = b.getInt("relay");
        final String userId = b.getString("account_id");
        return new KeyId(address, userId, relay);
    }

    /**
     * Formats epoch milliseconds with medium date and time styles for the default locale, in the
     * Calendar's default time zone.
     */
    public static String formatDateTime(long time) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
                .format(cal.getTime());
    }

    @SuppressWarnings("unused")
    public static String getStringRes(Activity a, @StringRes int id, String deflt) {
        return App.getInstance().getString(id);
    }

    @SuppressWarnings("unused")
    public static String getStringOrDefault(Activity a, String s, String deflt) {
        return s;
    }

    @SuppressWarnings("unused")
    public static String getFragmentStringRes(Fragment f, @StringRes int id, String deflt) {
        return App.getInstance().getString(id);
    }

    @SuppressWarnings("unused")
    public static String getFragmentStringOrDefault(Fragment f, String s, String deflt) {
        return s;
    }

    /**
     * Returns an empty string for a null key, otherwise the key's address with colons removed and
     * upper-cased via normalizeMac.
     */
    public static String formatKeyAddress(KeyId deviceKey) {
        return deviceKey == null ? "" : normalizeMac(deviceKey.getAddress());
    }

    /**
     * Reads the whole stream as UTF-8 line by line and joins the lines without separators, so
     * "a\nb" becomes "ab". The passed stream is closed here, so callers must not reuse it.
     */
    @SuppressWarnings("unused")
    public static String readStream(InputStream is) throws IOException {
        final StringBuilder b = new StringBuilder();
        final BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        // The loop body is empty: the condition reads each line and the update clause appends it.
        for (String currStr; (currStr = r.readLine()) != null; b.append(currStr)) ;

        is.close();

        return b.toString();
    }

    @NonNull
    public static String normalizeMac(@Nullable String core) {
        if (core == null)
            return "";

        return core.replaceAll(":", "").toUpperCase();
    }

    /**
     * Performs an HTTPS GET on the root path of host:port with a Basic Authorization header and
     * returns the body read by readStream. Any failure while connecting or reading is caught and
     * printed, and null is returned; only an IOException from closing the stream escapes.
     */
    public static String fetchRemoteContent(String host, int port) throws IOException {
        final String user = "admin";
        final String pass = "<password>";
        String content = null;

        HttpsURLConnection conn = null;
        InputStream is = null;
        try {
            final String urlString = String.format("https://%s:%d/", host, port);
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            // A connect or read timeout raises an exception that the catch below turns into a null
            // result.
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // NO_WRAP keeps the Base64 value on one line; the default flags would append a newline
            // inside the header value.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
            conn.addRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // System.setProperty changes http.agent for the whole process, while the User-Agent
            // header below applies to this request.
            System.setProperty("http.agent", "SmartKeyApp/Android/2.0.2");
            conn.setRequestProperty("User-Agent", "SmartKeyApp/Android/2.0.2");
            conn.connect();

            is = conn.getInputStream();
            content = readStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the input stream is closed; if getInputStream failed, is stays null and nothing
            // is closed.
            if (is != null)
                is.close();
        }

        return content;
    }

    /**
     * Interleaves the first 8 bytes of each decoded hex key into 16 bytes, k1[0], k2[0], k1[1],
     * k2[1] and so on, then re-encodes them as hex. Bytes past the eighth are ignored, and a key
     * decoding to fewer than 8 bytes throws ArrayIndexOutOfBoundsException.
     */
    public static String hashKeys(String key1, String key2) {
        final byte[] k1 = NoldBleController.hexToBytes(key1);
        final byte[] k2 = NoldBleController.hexToBytes(key2);
        final byte[] k3 = new byte[16];
        for (int i = 0; i < 8; i++) {
            k3[2 * i] = k1[i];
            k3[2 * i + 1] = k2[i];
        }

        return NoldBleController.bytesToHex(k3);
    }

    /**
     * Replaces the titles of items known to getMenuTitleRes with their string resources; null
     * items and unmapped ids keep their title. A null or empty menu returns at once.
     */
    public static void localizeActivityMenu(Activity a, Menu menu) {
        if (menu == null || menu.size() <= 0)
            return;

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item != null) {
                final int title = getMenuTitleRes(item);
                if (title != 0) {
                    item.setTitle(getStringRes(a, title, "Option menu"));
                }
            }
        }
    }

    /**
     * Fragment counterpart of localizeActivityMenu, with the same skipping of null items and
     * unmapped ids.
     */
    public static void localizeFragmentMenu(Fragment f, Menu menu) {
        if (menu == null || menu.size() <= 0)
            return;

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item != null) {
                final int title = getMenuTitleRes(item);
                if (title != 0) {
                    item.setTitle(getFragmentStringRes(f, title, "Option menu"));
                }
            }
        }
    }

    /**
     * Logs at debug level, tagged with the class's simple name.
     */
    @SuppressWarnings("unused")
    public static void logDebug(Class<?> klass, String message) {
        Log.d(klass.getSimpleName(), message);
    }

    /**
     * True on API level 23 (Marshmallow) and above.
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true only when the tag supports NDEF and reports itself writable. A tag without NDEF
     * gives false silently. A read-only tag, or any exception while connecting, shows a short
     * Toast through the App context and gives false.
     */
    public static boolean isTagWritable(Tag tag) {
        try {
            Ndef ndef = Ndef.get(tag);

            if (ndef != null) {
                // The connection is closed before returning on both the read-only and the writable
                // path.
                ndef.connect();

                if (!ndef.isWritable()) {
                    Toast.makeText(App.getInstance(), "Tag is read-only.", Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return false;
                }

                ndef.close();
                return true;
            }
        } catch (Exception e) {
            Toast.makeText(App.getInstance(), "Failed to read tag", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * True only if the list holds MifareUltralight, NfcA and at least one of Ndef or
     * NdefFormatable, compared as full class names. An empty list gives false.
     */
    public static boolean hasRequiredTechs(String[] techList) {
        boolean hasMifare = false;
        boolean hasNfcA = false;
        boolean hasNdef = false;

        for (String tech : techList) {
            if (tech.equals("android.nfc.tech.MifareUltralight")) {
                hasMifare = true;
            } else if (tech.equals("android.nfc.tech.NfcA")) {
                hasNfcA = true;
            } else if (tech.equals("android.nfc.tech.Ndef") || tech.equals("android.nfc.tech.NdefFormatable")) {
                hasNdef = true;
            }
        }

        return hasMifare && hasNfcA && hasNdef;
    }

    /**
     * Writes the offset in RFC 822 form such as +0200, without a colon, for the device's default
     * time zone. A new SimpleDateFormat is built on each call because instances keep mutable
     * state.
     */
    public static String formatIso8601(long timeSinceEpoch) {
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        df.setTimeZone(tz);
        return df.format(new Date(timeSinceEpoch));
    }

    /**
     * Inserts colons from the right, at offsets 10, 8, 6, 4 and 2, so earlier insertions don't
     * shift later positions: "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". An input shorter than 10
     * characters makes the first insert throw StringIndexOutOfBoundsException.
     */
    public static String formatMacAddress(String address) {
        final StringBuilder builder = new StringBuilder(address);
        for (int i = 5; i >= 1; i--) {
            builder.insert(i * 2, ":");
        }

        return builder.toString().toUpperCase();
    }

    /**
     * Reads the pattern formatIso8601 writes and returns epoch milliseconds, or 0 for null or
     * empty input. The offset in the text decides the instant; text not matching the pattern
     * throws ParseException.
     */
    public static long parseIso8601(String time) throws ParseException {
        if (TextUtils.isEmpty(time))
            return 0;

        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        df.setTimeZone(tz);
        return df.parse(time).getTime();
    }

    public static long parseDate(String time) throws ParseException {
        // A server date: milliseconds and an offset, or a trailing "Z" for UTC. Empty gives 0.
        if (TextUtils.isEmpty(time))
            return 0;

        // The $ anchor rewrites only a final Z into +0000, which the Z pattern letter accepts; the
        // format uses the default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(time.replaceAll("Z$", "+0000")).getTime();
    }
}
