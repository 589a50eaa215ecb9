/*
 * Checks RegisterPayload built from a scanned JSON object and from a motpreg link, and that parse
 * returns null for input it rejects.
 */
package registration;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterPayloadTest {

    @Test
    public void scannedJsonGivesEveryField() throws Exception {
        RegisterPayload p = new RegisterPayload(new JSONObject().put("activation", "12345674").put("label", "Bank")
                .put("typeCode", 3).put("encryptedKey", "0A1B").put("pushInfo", "info").put("transactionId", "T9")
                .put("account", "alice").put("serverUrl", "https://localhost:8443/RegisterGateway/GatewayServlet")
                .put("downloadUrl", "https://localhost/logo.png").put("registerId", "R1"));
        assertEquals("12345674", p.activation);
        assertEquals("Bank", p.label);
        // typeCode is put in as the number 3 and read back as the string "3".
        assertEquals("3", p.typeCode);
        assertEquals("0A1B", p.encryptedKey);
        assertEquals("info", p.pushInfo);
        assertEquals("T9", p.transactionId);
        assertEquals("alice", p.account);
        assertEquals("https://localhost:8443/RegisterGateway/GatewayServlet", p.serverUrl);
        assertEquals("https://localhost/logo.png", p.downloadUrl);
        assertEquals("R1", p.registerId);
        // The display name is the host part of serverUrl.
        assertEquals("localhost", p.getDisplayName());
    }

    @Test
    public void linkIsReadAndOthersRejected() {
        RegisterPayload p = RegisterPayload.parse("motpreg://register?activation=12345674"
                + "&serverUrl=https%3A%2F%2Flocalhost%2FRegisterGateway%2FGatewayServlet&account=alice&label=Bank&registerId=R1");
        assertEquals("12345674", p.activation);
        // Query values are URL-decoded, so %3A%2F%2F becomes "://".
        assertEquals("https://localhost/RegisterGateway/GatewayServlet", p.serverUrl);
        assertEquals("alice", p.account);
        assertEquals("Bank", p.label);
        assertEquals("R1", p.registerId);
        // A link without typeCode gets "0", and encryptedKey stays null.
        assertEquals("0", p.typeCode);
        assertNull(p.encryptedKey);

        // A different scheme, a link with only an activation, and text that is not JSON all give
        // null rather than an exception.
        assertNull(RegisterPayload.parse("https://localhost/register?activation=12345674&serverUrl=https%3A%2F%2Flocalhost"));
        assertNull(RegisterPayload.parse("motpreg://register?activation=12345674"));
        assertNull(RegisterPayload.parse("{not json"));
    }
}
