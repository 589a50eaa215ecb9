package app.motp;

import app.payment.ByteCodec;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Reads registration text that is not JSON: URL-encoded pairs such as
 * url=https%3A%2F%2Fhost%2FRegisterGateway%2FGatewayServlet&amp;code=12345674&amp;account=alice&amp;type=1&amp;pushKey=0A1B..
 * Every text has url, code and type; account and change (0 or 1) may be given. Type 0 (seeded)
 * adds seed and seedBytes (hex); type 1 (push) adds pushKey (hex), pushSecret, label, extra and
 * flags. Anything else gives status -1.
 */
public class MotpUriParser {
    private final HashMap<String, String> values = new HashMap<String, String>();
    private int status = -1;
    private int type = -1;

    public MotpUriParser(String text) {
        try {
            for (String pair : text.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            type = Integer.parseInt(values.get("type"));
            if (values.get("url") != null && values.get("code") != null && (type == 0 || type == 1))
                status = 0;
        } catch (Exception e) {
            status = -1;
        }
    }

    public int getStatusCode() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getServerUrl() {
        return values.get("url");
    }

    public String getActivationCode() {
        return values.get("code");
    }

    public String getAccount() {
        return values.get("account");
    }

    /** -1 when not given. */
    public int getChangeDevice() {
        String change = values.get("change");
        return change == null ? -1 : Integer.parseInt(change);
    }

    public String getSeed() {
        return values.get("seed");
    }

    public byte[] getSeedBytes() {
        return hex("seedBytes");
    }

    public byte[] getPushKeyBytes() {
        return hex("pushKey");
    }

    public String getPushSecret() {
        return values.get("pushSecret");
    }

    public String getLabel() {
        return values.get("label");
    }

    public String getExtra() {
        return values.get("extra");
    }

    public byte getFlags() {
        String flags = values.get("flags");
        return flags == null ? 0 : Byte.parseByte(flags);
    }

    private byte[] hex(String name) {
        String value = values.get(name);
        return value == null ? null : ByteCodec.parseHexBytes(value);
    }
}
