/*
 * Checks that a code generated from a fixed device id and activation code stays the same through
 * one minute and differs on both sides of it.
 */
package app.motp;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotpGeneratorTest {

    /** The bundled key file, activation code "12345674" and a fixed device id. */
    private static String codeAt(long seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set before the generator is built, so every call starts from the same
        // inputs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MotpGenerator generator = new MotpGenerator(app);
        generator.resetKey("12345674");
        return generator.generateOtpAt(new Date(seconds * 1000), 0, 8);
    }

    @Test
    public void codeHoldsForItsMinuteAndChangesWithTheNext() throws Exception {
        // 1,000,000,020 s is a whole minute
        String code = codeAt(1000000020L);
        assertTrue(code.matches("\\d{6}"));
        assertEquals(code, codeAt(1000000020L));
        // 1,000,000,079 is the last second of that minute (start + 59); 1,000,000,080 opens the
        // next minute and 1,000,000,019 ends the one before.
        assertEquals(code, codeAt(1000000079L));
        assertNotEquals(code, codeAt(1000000080L));
        assertNotEquals(code, codeAt(1000000019L));
    }
}
