/*
 * Checks that MotpUriParser reads a form-encoded registration text. A type 0 text yields the
 * decoded server url, code, account, change flag and seed with its hex bytes, and a type 1 text
 * yields push key bytes, secret, label, extra and flags. Text it cannot read gives status -1.
 */
package app.motp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotpUriParserTest {
    /**
     * Percent-encoded server url and activation code, shared by both texts.
     */
    private static final String URL = "url=https%3A%2F%2Flocalhost%2FRegisterGateway%2FGatewayServlet&code=12345674";

    @Test
    public void seededAndPushTextsAreRead() {
        MotpUriParser seeded = new MotpUriParser(URL + "&type=0&account=alice&change=1&seed=S1&seedBytes=0A1BFF");
        assertEquals(0, seeded.getStatusCode());
        assertEquals(0, seeded.getType());
        assertEquals("https://localhost/RegisterGateway/GatewayServlet", seeded.getServerUrl());
        assertEquals("12345674", seeded.getActivationCode());
        assertEquals("alice", seeded.getAccount());
        assertEquals(1, seeded.getChangeDevice());
        assertEquals("S1", seeded.getSeed());
        // Hex pairs become bytes; FF reads as the signed byte -1.
        assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, seeded.getSeedBytes());

        MotpUriParser push = new MotpUriParser(URL + "&type=1&pushKey=0A1B&pushSecret=sec&label=Bank&extra=T9&flags=3");
        assertEquals(0, push.getStatusCode());
        assertEquals(1, push.getType());
        // With no change parameter the change flag reads -1.
        assertEquals(-1, push.getChangeDevice());
        assertArrayEquals(new byte[] {0x0A, 0x1B}, push.getPushKeyBytes());
        assertEquals("sec", push.getPushSecret());
        assertEquals("Bank", push.getLabel());
        assertEquals("T9", push.getExtra());
        assertEquals(3, push.getFlags());
    }

    @Test
    public void unreadableTextGivesStatusMinusOne() {
        // Unreadable: no key-value pairs, an unknown type 2, and text with no url.
        assertEquals(-1, new MotpUriParser("not a registration").getStatusCode());
        assertEquals(-1, new MotpUriParser(URL + "&type=2").getStatusCode());
        assertEquals(-1, new MotpUriParser("code=12345674&type=0").getStatusCode());
    }
}
