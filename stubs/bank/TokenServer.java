/*
 * Stand-in for the bank's token and push servers, which can't be had here: a small working server
 * on loopback, HTTP and HTTPS (certificate for localhost and 127.0.0.1 in stubs/bank/localhost.p12,
 * password "changeit"; the app trusts it only through the javax.net.ssl.trustStore setting). It
 * answers every request the app sends, in the reply format the app parses, and computes each reply
 * from what it is given and what it keeps: enrolments, registrations and pending pushes. OTPs are
 * checked the way the app makes them: the key from the key file's seed and the activation code,
 * the device serial given at registration, OCRA over the push payload.
 */
package bank;

import app.otp.OcraGenerator;
import app.otp.OtpHmac;
import app.otp.PinKeyStore;
import app.otp.StreamCipher;
import app.payment.ByteCodec;
import app.payment.Hashes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenServer {
    public static final String KEYSTORE = "stubs/bank/localhost.p12";
    public static final String SUITE = "OCRA-1:HOTP-SHA1-6:QA64-T1M";

    /** What the bank hands out for one account. */
    public static class Enrolment {
        public String account, activation, registerId;
        public byte[] pushKey;
        public String json, link;
    }

    /** A token the app registered: its serial, device serial, push id and every push id it has had. */
    static class Registration {
        Enrolment enrolment;
        String serial, deviceSerial, pushId;
        final Set<String> pushIds = new HashSet<String>();
    }

    /** A push waiting for the app's answer. */
    static class Push {
        String serial, pgId, title, payload, transactionNo, message;
    }

    /** Every request the server took: the form fields, plus "path" (and "method" for a GET). */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final byte[] seed = new byte[20];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Enrolment> enrolments = new HashMap<String, Enrolment>();
    private final Map<String, Registration> registrations = new HashMap<String, Registration>();
    private final Map<String, Push> pending = new LinkedHashMap<String, Push>();
    private HttpServer http;
    private HttpsServer https;

    /** keyFile: the 134-byte key file the app is built with (the seed is bytes 86 to 105). */
    public TokenServer(byte[] keyFile) {
        System.arraycopy(keyFile, 86, seed, 0, 20);
    }

    public void start(int httpPort, int httpsPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", handler);
        http.start();
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(KEYSTORE);
        store.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Where the app registers; the push gateway is derived from it. */
    public String registerUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/RegisterGateway/GatewayServlet";
    }

    public String pushUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/PushGateway/PS";
    }

    public String logoUrl(String account) {
        return "http://localhost:" + http.getAddress().getPort() + "/logo/" + account + ".png";
    }

    /**
     * Enrols an account: a fresh activation code (8 digits whose doubled-digit check sum is a
     * multiple of 10, as MotpGenerator.activate wants), a push key for a push token, a register id
     * when the app is to register with a UserRegister request. Gives the QR JSON and the link.
     */
    public synchronized Enrolment enrol(String account, boolean push, boolean byRegisterId) throws JSONException {
        Enrolment e = new Enrolment();
        e.account = account;
        int[] digits = new int[8];
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            digits[i] = random.nextInt(10);
            sum += weigh(digits[i], i);
        }
        for (int d = 0; d < 10; d++) {
            if ((sum + weigh(d, 7)) % 10 == 0)
                digits[7] = d;
        }
        StringBuilder code = new StringBuilder();
        for (int d : digits)
            code.append(d);
        e.activation = code.toString();
        if (push) {
            e.pushKey = new byte[16];
            random.nextBytes(e.pushKey);
        }
        if (byRegisterId)
            e.registerId = Long.toString(random.nextInt(1000000));
        JSONObject json = new JSONObject();
        json.put("activation", e.activation);
        json.put("label", account + "@bank");
        json.put("typeCode", push ? "1" : "0");
        json.put("account", account);
        json.put("serverUrl", registerUrl());
        json.put("downloadUrl", logoUrl(account));
        if (push) {
            json.put("encryptedKey", ByteCodec.toHexString(e.pushKey));
            json.put("pushInfo", "push:" + account);
            json.put("transactionId", "ps-" + account);
        }
        if (byRegisterId)
            json.put("registerId", e.registerId);
        e.json = json.toString();
        StringBuilder link = new StringBuilder("motpreg://register?");
        for (java.util.Iterator it = json.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            link.append(key).append('=').append(encode(json.getString(key))).append(it.hasNext() ? "&" : "");
        }
        e.link = link.toString();
        enrolments.put(account, e);
        return e;
    }

    private static int weigh(int digit, int index) {
        int value = index % 2 == 0 ? digit * 2 : digit;
        return value > 9 ? value - 9 : value;
    }

    /**
     * Sends a push to a registered serial: type "SI" (a request to sign, payload the text shown) or
     * "OD" (a one-time code). flags: 1 encrypted with the app's push key, 2 signed (shows the OTP),
     * 4 answered within a countdown of minutes (VT). Gives the "body" the push SDK delivers and
     * keeps the push pending.
     */
    public synchronized String push(String serial, String title, String type, String payload, int flags, double minutes)
            throws Exception {
        Registration r = registrations.get(serial);
        Push p = new Push();
        p.serial = serial;
        p.pgId = Long.toHexString(random.nextLong());
        p.title = title;
        p.payload = payload;
        p.transactionNo = "TR" + random.nextInt(100000);
        JSONObject content = new JSONObject();
        content.put(type, payload);
        content.put("TRNO", p.transactionNo);
        String cont = content.toString();
        if ((flags & 1) != 0)
            cont = encrypt(PinKeyStore.deriveKey(r.enrolment.pushKey, r.pushId), cont);
        JSONObject message = new JSONObject();
        message.put("SN", serial);
        message.put("Url", pushUrl());
        message.put("PG_ID", p.pgId);
        message.put("VT", minutes);
        message.put("FG", flags);
        message.put("PST", System.currentTimeMillis());
        message.put("CONT", cont);
        message.put("pushid", r.pushId);
        p.message = message.toString();
        pending.put(p.pgId, p);
        JSONObject body = new JSONObject();
        body.put("title", encode(title));
        body.put("custom", encode(p.message));
        return new JSONObject().put("body", body).toString();
    }

    /** AES-CTR with a zero counter block, as StreamCipher decrypts; Base64. */
    static String encrypt(byte[] key, String text) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        byte[] out = new StreamCipher(key).ctrCrypt(Cipher.ENCRYPT_MODE, plain, new ByteArrayOutputStream());
        return Base64.getEncoder().encodeToString(out);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        String body = new String(readAll(in), "UTF-8");
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        form.put("path", path);
        form.put("method", exchange.getRequestMethod());
        requests.add(form);
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.startsWith("/logo/")) {
                reply = logo(path);
                type = "image/png";
            } else {
                reply = answer(form).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new byte[0];
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    synchronized String answer(Map<String, String> form) throws Exception {
        String operation = form.get("operation");
        if ("UserRegister".equals(form.get("action"))) {
            Enrolment e = enrolments.get(form.get("account"));
            if (e == null || e.registerId == null || !e.registerId.equals(form.get("registerId")))
                return new JSONObject().put("returnCode", 66251).put("msg", "unknown registration").toString();
            String refused = register(e, form.get("motpSn"), form.get("deviceId"), form.get("pushId"));
            return new JSONObject().put("returnCode", refused == null ? 0 : 5505).put("msg", refused == null ? "OK" : refused).toString();
        }
        if ("register_token".equals(operation) || "register_push".equals(operation)) {
            Enrolment e = enrolments.get(form.get("acct"));
            if (e == null)
                return "66251[\t]unknown account";
            String refused = register(e, form.get("token_num"), form.get("m_code"), form.get("push_id"));
            return refused == null ? "0[\t]OK" : "5505[\t]" + refused;
        }
        if ("get_unverified_push".equals(operation)) {
            Registration r = registrations.get(form.get("sn"));
            for (Push p : pending.values()) {
                if (r != null && p.serial.equals(r.serial) && r.pushIds.contains(form.get("pushId")))
                    return new JSONObject().put("code", 0).put("pushTitle", p.title).put("pushContent", p.message).toString();
            }
            return new JSONObject().put("code", 66003).put("message", "no pending push").toString();
        }
        if ("receive_confirm_msg".equals(operation)) {
            Push p = pending.get(form.get("pg_id"));
            if (p == null)
                return new JSONObject().put("code", 66003).toString();
            if (!otpMatches(p, form.get("otp")))
                return new JSONObject().put("code", 4321).toString();
            pending.remove(p.pgId);
            return new JSONObject().put("code", 0).toString();
        }
        if ("cancel_confirm_msg".equals(operation) || "time_out_msg".equals(operation)) {
            boolean known = pending.remove(form.get("pg_id")) != null;
            return new JSONObject().put("code", known ? 0 : 66003).toString();
        }
        if ("upload_push_id".equals(operation)) {
            boolean known = false;
            for (Registration r : registrations.values()) {
                if (r.pushIds.contains(form.get("oldID"))) {
                    r.pushId = form.get("newID");
                    r.pushIds.add(r.pushId);
                    known = true;
                }
            }
            return new JSONObject().put("code", known ? 0 : 66003).toString();
        }
        // validateotp, and the bare checkOtp post: sn, tr_no, otp
        Push found = null;
        for (Push p : pending.values()) {
            if (p.serial.equals(form.get("sn")) && p.transactionNo.equals(form.get("tr_no")))
                found = p;
        }
        boolean valid = found != null && otpMatches(found, form.get("otp"));
        if (valid)
            pending.remove(found.pgId);
        if ("validateotp".equals(operation))
            return valid ? "0[\t]OK" : "4321[\t]OTP not valid";
        return valid ? "[0,OK]" : "[4321,OTP not valid]";
    }

    /** null when registered; the reason when the serial belongs to another account. */
    private String register(Enrolment e, String serial, String deviceSerial, String pushId) {
        Registration taken = registrations.get(serial);
        if (taken != null && !taken.enrolment.account.equals(e.account))
            return "serial " + serial + " is registered to another account";
        Registration r = new Registration();
        r.enrolment = e;
        r.serial = serial;
        r.deviceSerial = deviceSerial;
        r.pushId = pushId;
        r.pushIds.add(pushId);
        registrations.put(serial, r);
        return null;
    }

    /** The OCRA response the app computes for this push, in this minute or the one before. */
    private boolean otpMatches(Push p, String otp) {
        Registration r = registrations.get(p.serial);
        byte[] key = OtpHmac.hmacSha1(seed, r.enrolment.activation.getBytes());
        String secret = ByteCodec.toHexString(key) + r.deviceSerial;
        String question = p.payload;
        if (question.getBytes().length > 128)
            question = ByteCodec.toHexString(Hashes.sha256(question.getBytes())).toLowerCase();
        long minute = System.currentTimeMillis() / 60000;
        for (long m = minute; m >= minute - 1; m--) {
            String time = BigInteger.valueOf(m).toString(16).toUpperCase();
            if (new OcraGenerator().computeOcra(SUITE, secret, question, time).equals(otp))
                return true;
        }
        return false;
    }

    /** A small logo: a filled circle in a colour of the account's own. */
    private byte[] logo(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
