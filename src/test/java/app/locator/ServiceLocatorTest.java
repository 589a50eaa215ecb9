/*
 * Checks that ServiceLocator.lookup gives a ViewModel of the requested class and gives back the
 * same instance when it is looked up a second time.
 */
package app.locator;

import static org.junit.Assert.*;

import androidx.lifecycle.ViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    public static class Counter extends ViewModel {
    }

    @Test
    public void twoLookupsGiveTheSameInstance() {
        ViewModel first = ServiceLocator.lookup(Counter.class);
        assertTrue(first instanceof Counter);
        assertSame(first, ServiceLocator.lookup(Counter.class));
    }
}
