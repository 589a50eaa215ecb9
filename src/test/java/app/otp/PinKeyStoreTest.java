/*
 * Checks that setting, checking and removing a PIN keeps the saved token list readable through
 * TokenStore. After setPin, MOTPActivity.pendingPin is set to the PIN whenever the list is read or
 * saved, and it is cleared again around each new PinKeyStore.
 */
package app.otp;

import static org.junit.Assert.*;

import android.app.Application;

import app.motp.TokenStore;

import com.miterio.controller.MOTPActivity;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import registration.Token;

@RunWith(RobolectricTestRunner.class)
public class PinKeyStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String labels() throws Exception {
        String out = "";
        // The stored tokens' labels, each followed by ';', e.g. "Bank;Shop;".
        for (Object token : TokenStore.loadRecords(app)) out += ((Token) token).label + ";";
        return out;
    }

    @Test
    public void pinSetVerifyRemoveKeepTheTokenListReadable() throws Exception {
        // A static field, cleared first so that no PIN left over from another test is in use.
        MOTPActivity.pendingPin = null;
        Vector tokens = new Vector();
        tokens.add(new Token("12345674", "Bank", "0000000001", (byte) 18));
        TokenStore.saveRecords(app, tokens);
        PinKeyStore store = new PinKeyStore(app);
        assertFalse(store.hasPin());
        assertFalse(store.verifyPin("1234"));

        // setPin returns 0 here; pendingPin is then set before the list is read again.
        assertEquals(0, store.setPin("1234"));
        MOTPActivity.pendingPin = "1234";
        assertEquals("Bank;", labels());

        // A later run: the stored key opens only after the PIN was entered.
        MOTPActivity.pendingPin = null;
        // A new instance reads the PIN state from storage, so it knows a PIN exists before any is
        // entered.
        PinKeyStore locked = new PinKeyStore(app);
        assertTrue(locked.hasPin());
        assertFalse(locked.verifyPin("4321"));
        // An empty PIN is refused as well as a wrong one.
        assertFalse(locked.verifyPin(""));
        assertTrue(locked.verifyPin("1234"));
        MOTPActivity.pendingPin = "1234";
        tokens.add(new Token("76543214", "Shop", "0000000002", (byte) 18));
        TokenStore.saveRecords(app, tokens);
        assertEquals("Bank;Shop;", labels());

        // After removal the list still loads with pendingPin null, and both tokens are still
        // there.
        new PinKeyStore(app).removePin();
        MOTPActivity.pendingPin = null;
        assertFalse(new PinKeyStore(app).hasPin());
        assertFalse(new PinKeyStore(app).verifyPin("1234"));
        assertEquals("Bank;Shop;", labels());
    }
}
