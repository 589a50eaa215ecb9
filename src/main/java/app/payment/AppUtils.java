/*
 * Static helpers for an Android payment client: a keyed cryptogram over time-stamped data, device
 * checks (root, emulator, automatic time), small string and byte helpers, an HTTP form POST and QR
 * scan launching. signWithTimestamp feeds the output of formatTimestamp into encrypt, which
 * derives its key from buildKey, takes an HMAC-SHA1 over the data and encrypts that MAC. postForm
 * registers TlsSocketFactory for https, so server certificates pass through KeyStoreTrustManager
 * and a host name check. The class holds no state, and each call builds what it needs.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.zxing.integration.android.IntentIntegrator;
import com.miterio.controller.ScannerActivity;

import java.io.File;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import app.otp.OtpHmac;
import app.otp.PinKeyStore;

public abstract class AppUtils {


    /**
     * Builds the key with buildKey, takes the HMAC-SHA1 of the input under it, then CBC-encrypts
     * the 20-byte MAC with the same key, so the input itself is not part of the result. Returns
     * null if the encryption throws, so callers must check.
     */
    public static byte[] encrypt(byte[] bs) {
        byte[] key = buildKey();
        byte[] mac = OtpHmac.hmacSha1(key, bs);
        byte[] cryptograph = null;
        try {
            cryptograph = PinKeyStore.encryptCbc(key, mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cryptograph;
    }

    /**
     * Reads the SCREENSHOT flag from the default shared preferences, which is false when the
     * preference was never written.
     */
    public static boolean isScreenshotEnabled(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("SCREENSHOT", false);
    }

    /**
     * Round-trips the string through UTF-8 bytes, and a well-formed input comes back equal. UTF-8
     * is a charset every JVM must support, so the fallback to the input is not expected to run.
     */
    public static String toUtf8(String u16){
        String u8;
        try {
            u8 = new String(u16.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            u8 = u16;
        }
        return u8;
    }

    /**
     * Rounds the current minute down to a multiple of five, then moves it by counter five-minute
     * steps. For example, at 10:37 with counter 1 the minute becomes 35 and then 40, giving
     * ...1040, while counter -1 gives ...1030. Minutes past 59 or below 0 roll into the
     * neighbouring hour because Date is lenient.
     */
    public static String formatTimestamp(int counter) {
        final DateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        // The output is always rendered in UTC, while getMinutes below reads the minute in the
        // default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateCurrent = new Date();
        int min = dateCurrent.getMinutes();
        min -= (min % 5);
        min += (counter * 5);
        dateCurrent.setMinutes(min);
        return format.format(dateCurrent);
    }

    /**
     * Text fields of a push arrive URL-encoded as UTF-8; text that is not encoded stays as it is.
     */
    public static String decodeString(String in) {
        // A '+' becomes a space and %XX sequences are decoded, so "a%20b" gives "a b". A malformed
        // escape such as "100%" throws IllegalArgumentException, which is caught below, and the
        // raw text is returned.
        try {
            return URLDecoder.decode(in, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return in;
        }
    }

    /**
     * Returns the tail of src starting at offset. An offset equal to src.length gives an empty
     * array, and a larger or negative offset throws.
     */
    public static byte[] copyBytes(byte[] src, int offset) {
        return Arrays.copyOfRange(src, offset, src.length);
    }

    /**
     * Reports root when the build is signed with test-keys or when any of the listed su binaries
     * or the Superuser package exists on disk; the first hit returns.
     */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * Returns the first run of consecutive digits, so "ab12c345" gives "12". Returns null when the
     * input holds no digit.
     */
    public static String extractDigits(String in){
        String out = null;
        Matcher m = Pattern.compile("\\d+").matcher(in);
        if(m.find()) out = m.group();
        return out;
    }

    /**
     * Matches generic emulator fingerprints, model names and manufacturer strings first, then a
     * brand and device that both start with generic, then the google_sdk product. Any match
     * returns true.
     */
    public static boolean isEmulator() {
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion");

        if (isEmulator)
            return true;

        if(!isEmulator) {
            isEmulator = (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
            if (isEmulator)
                return true;

            if (!isEmulator)
                isEmulator = "google_sdk".equals(Build.PRODUCT);
            if(!isEmulator)
                isEmulator = isSimulatorFlag();
        }

        return isEmulator;
    }
    private static boolean isSimulatorFlag(){
        return false;
    }

    /**
     * 檢查設備是否啟用自動時間設定
     * @return 如果自動時間設定已啟用，則為 true；反之，則為 false
     */
    public static boolean isAutoTimeEnabled(Context c) {
        boolean isAutoTimeEnabled = false;
        // On API 17 and above this reads Settings.Global.AUTO_TIME and treats a missing value as 0
        // (off). Older releases are reported as enabled without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int autoTime = Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0);
            isAutoTimeEnabled = autoTime == 1;
        } else {
            isAutoTimeEnabled = true;
        }
        return isAutoTimeEnabled;
    }

    /**
     * Appends the bytes of the 12-digit rounded timestamp to signkey and passes the combined array
     * to encrypt, so the result changes with each five-minute window and with counter. For
     * example, a 16-byte signkey gives a 28-byte input.
     */
    public static byte[] signWithTimestamp(byte[] signkey, int counter) {
        String signTime = formatTimestamp(counter);
        System.out.println("dataTime="+signTime);
        byte[] pushData = signTime.getBytes();
        byte[] bsPushData = new byte[signkey.length+pushData.length];
        System.arraycopy(signkey,0, bsPushData,0,signkey.length);
        System.arraycopy(pushData, 0, bsPushData, signkey.length, pushData.length);
        return encrypt(bsPushData);
    }

    /**
     * Starts ScannerActivity with IntentIntegrator.REQUEST_CODE, so onActivityResult sees the same
     * request code as the ZXing path in launchQrScanner.
     */
    private static void startScanner(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ScannerActivity.class);
        activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
    }

    /**
     * Create key of length 24 bytes (192 bits)
     *
     * @return key
     */
    public static byte[] buildKey() {
        // Builds a 24-byte key from the 20-byte SHA-1 of a fixed seed, followed by hash bytes 4,
        // 9, 14 and 19 (i*5+4 for i = 0..3). The same key comes out on every call.
        byte[] keyData = new byte[24];
        byte[] base = "KEY_SEED_PLACEHOLDER".getBytes();
        byte[] hash = Hashes.sha1(base);
        System.arraycopy(hash, 0, keyData, 0, 20);

        for (int i = 0; i < 4; i++) {
            keyData[20 + i] = hash[i * 5 + 4];
        }

        return keyData;
    }

    /**
     * Posts pairs as a UTF-8 form body and returns the trimmed response body only for status 200.
     * Any other status, or any exception during setup or the request, yields null. A new client
     * and a single-connection manager are built on each call.
     */
    public static String postForm(List pairs, String url) {

        HttpPost httpPost = new HttpPost(url);

        try {

            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            System.out.println("uri=" + httpPost.getURI());

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));


            int port = 443;
            // check if url is something like https://example.com
            String[] parts = url.split("/");
            if (parts.length >= 3 && parts[0].equals("https:")) {
                // check if url is something like https://example.com:1234
                String[] ssl = parts[2].split(":");

                if (ssl.length >= 2)
                    port = Integer.valueOf(ssl[1]);
            }

            // Registering TlsSocketFactory on that port routes https connections through its host
            // name check and KeyStoreTrustManager.
            schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), port));
            HttpParams params = new BasicHttpParams();
            applyHttpParams(params);
            params.setParameter("http.conn-manager.max-total", 30);
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            // TlsSocketFactory.connectSocket reads these two timeouts back from params, using them
            // for the connect and for each read.
            HttpConnectionParams.setConnectionTimeout(params, 40000);
            HttpConnectionParams.setSoTimeout(params, 40000);
            // Sends the body at once instead of waiting for a 100-continue reply.
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            SingleClientConnManager cm = new SingleClientConnManager(params,
                    schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

            HttpResponse httpResp = httpClient.execute(httpPost);

            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                return EntityUtils.toString(httpResp.getEntity()).trim();
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the connection timeout, the socket timeout and the wait for a pooled connection, all to
     * 40 seconds.
     */
    private static void applyHttpParams(HttpParams params) {
        params.setIntParameter("http.connection.timeout", 40000);
        params.setIntParameter("http.socket.timeout", 40000);
        params.setLongParameter("http.conn-manager.timeout", 40000L);
    }

    /**
     * Starts the QR code scanner.
     */
    public static void launchQrScanner(Activity activity) {
        // On Android 14 (API 34) and later, the app's own ScannerActivity is started directly;
        // older releases go through ZXing's IntentIntegrator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //Android 14
            startScanner(activity);
        } else {
            // Restricts the scan to QR codes on camera 0, with no beep, the barcode image
            // requested and rotation allowed. The result returns to the activity's
            // onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        }
    }
}
