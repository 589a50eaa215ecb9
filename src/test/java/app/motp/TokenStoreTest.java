/*
 * Checks that TokenStore saves tokens and loads them back with every field intact, and that the
 * clone of a loaded token shares no mutable state with it. It also checks that the older encrypted
 * IKRECORD file formats are read: no header, version 1, 2 and 3. Each legacy case clears the
 * IKRECORD_MOTP preference first, so loadRecords has to read the file.
 */
package app.motp;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.otp.PinKeyStore;
import registration.Token;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where saved records are kept under IKRECORD_MOTP.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void savedTokenComesBackWithEveryStoredFieldAndClonesApart() throws Exception {
        // logoUrl, isChange, oldDeviceId and rand have no setter: they come in through the stored form.
        Token token = new Token(new JSONObject().put("logoUrl", "https://localhost/logo.png")
                .put("isChange", true).put("oldDeviceId", "dev-old").put("rand", "r42"));
        token.key = "12345674";
        token.label = "Bank_1";
        token.serial = "A1B2C3";
        token.kind = 18;
        // 0x83 is negative as a byte (-125), so it has to survive being stored as an int and cast
        // back.
        token.flags = (byte) 0x83;
        token.url = "https://localhost/RegisterGateway/GatewayServlet";
        // Bytes 10, -1 (0xFF), 0 and 27 test hex storage at both ends of the byte range.
        token.encKey = new byte[] {10, -1, 0, 27};
        token.pushUrl = "https://localhost/PushGateway/PS";
        token.setPgUrl("https://localhost/pg");
        // Starts from an empty map and adds one id stamped with the current time; the loaded map
        // must equal it.
        token.setPushIdHistory(new HashMap());
        token.addPushId("push-1");
        Vector tokens = new Vector();
        tokens.add(token);
        TokenStore.saveRecords(context, tokens);

        Vector loaded = TokenStore.loadRecords(context);
        assertEquals(1, loaded.size());
        Token back = (Token) loaded.get(0);
        assertEquals("12345674", back.key);
        assertEquals("Bank_1", back.label);
        assertEquals("A1B2C3", back.serial);
        assertEquals(18, back.kind);
        assertEquals((byte) 0x83, back.flags);
        assertEquals(token.url, back.url);
        assertArrayEquals(token.encKey, back.encKey);
        assertEquals(token.pushUrl, back.pushUrl);
        assertEquals("https://localhost/pg", back.getPgUrl());
        assertEquals("https://localhost/logo.png", back.getLogoUrl());
        assertTrue(back.isChange());
        assertEquals("dev-old", back.getOldDeviceId());
        assertEquals("r42", back.getRand());
        assertEquals(token.getPushIdHistory(), back.getPushIdHistory());

        // The clone gets its own encKey array and history map, so changing the copy must leave
        // back untouched; label is reassigned in the copy only.
        Token copy = back.clone();
        copy.encKey[0] = 99;
        copy.addPushId("push-2");
        copy.label = "Other";
        assertEquals(10, back.encKey[0]);
        // Still one id: push-2 went only into the copy's map.
        assertEquals(1, back.getPushIdHistory().size());
        assertEquals("Bank_1", back.label);
    }

    @Test
    public void legacyFilesAreRead() throws Exception {
        // version:1, four lines a token: activation code, label, serial, mode; not copied to the preference
        Vector v1 = loadLegacy("version:1\n12345674\nBank_1\nSN1\n18\n87654321\nBank_2\nSN2\n0");
        assertEquals(2, v1.size());
        assertToken((Token) v1.get(1), "87654321", "Bank_2", "SN2", 0);
        // Reading a version 1 file leaves the preference empty.
        assertNull(prefs.getString("IKRECORD_MOTP", null));

        // no header: triples, mode 0
        Vector v0 = loadLegacy("12345674\nBank_1\nSN1\n87654321\nBank_2\nSN2");
        assertEquals(2, v0.size());
        assertToken((Token) v0.get(0), "12345674", "Bank_1", "SN1", 0);

        // version:3: the JSON array on the second line
        Vector v3 = loadLegacy("version:3\n[{\"ik\":\"12345674\",\"ikName\":\"Bank_1\",\"sn\":\"SN1\",\"mode\":18,"
                + "\"encKey\":\"none\",\"flag\":1,\"regUrl\":\"https://localhost/RegisterGateway/GatewayServlet\"}]");
        assertToken((Token) v3.get(0), "12345674", "Bank_1", "SN1", 18);
        assertEquals("https://localhost/RegisterGateway/GatewayServlet", ((Token) v3.get(0)).url);
        // An encKey of "none" reads back as null.
        assertNull(((Token) v3.get(0)).encKey);

        // version:2 adds push key (hex or none), push URL and flag, and is saved to the preference
        Vector v2 = loadLegacy("version:2\n12345674\nBank_1\nSN1\n18\n0AFF1B\nhttps://localhost/PushGateway/PS\n3\n"
                + "87654321\nBank_2\nSN2\n0\nnone\nhttps://localhost/PushGateway/PS\n0");
        Token push = (Token) v2.get(0);
        assertToken(push, "12345674", "Bank_1", "SN1", 18);
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x1B}, push.encKey);
        assertEquals("https://localhost/PushGateway/PS", push.pushUrl);
        assertEquals(3, push.flags);
        assertNull(((Token) v2.get(1)).encKey);
        // With the file deleted only the preference is left, so this load shows the version 2 data
        // was copied there.
        assertTrue(new File(context.getFilesDir(), "IKRECORD").delete());
        Vector fromPref = TokenStore.loadRecords(context);
        assertEquals(2, fromPref.size());
        assertArrayEquals(push.encKey, ((Token) fromPref.get(0)).encKey);
        assertToken((Token) fromPref.get(1), "87654321", "Bank_2", "SN2", 0);
    }

    /** Writes the IKRECORD file as the old app did, with no records in the preference. */
    private Vector loadLegacy(String text) throws Exception {
        // commit writes at once, so the load right after sees no records and falls back to the
        // file.
        prefs.edit().remove("IKRECORD_MOTP").commit();
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "IKRECORD"));
        // The file is written encrypted through PinKeyStore, the same way loadRecords expects to
        // read it.
        out.write(new PinKeyStore(context).encryptString(text));
        out.close();
        return TokenStore.loadRecords(context);
    }

    private static void assertToken(Token t, String key, String label, String serial, int kind) {
        assertEquals(key, t.key);
        assertEquals(label, t.label);
        assertEquals(serial, t.serial);
        assertEquals(kind, t.kind);
    }
}
