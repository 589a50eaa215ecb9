/*
 * Checks that PairParser.parse returns 0 only when one bar splits the text into two parts, where
 * only the first part may be empty.
 */
package app.motp;

import static org.junit.Assert.*;

import org.junit.Test;

public class PairParserTest {

    @Test
    public void exactlyTwoPartsSplitOnBar() {
        PairParser pair = new PairParser("OCRA-1:HOTP-SHA1-6:QN06-T1M|123456");
        assertEquals(0, pair.parse());
        assertEquals("OCRA-1:HOTP-SHA1-6:QN06-T1M", pair.getFirst());
        assertEquals("123456", pair.getSecond());

        PairParser emptyFirst = new PairParser("|b");
        assertEquals(0, emptyFirst.parse());
        assertEquals("", emptyFirst.getFirst());
        assertEquals("b", emptyFirst.getSecond());

        // An empty second part, a second bar or no bar at all each give -1.
        assertEquals(-1, new PairParser("a|").parse());
        assertEquals(-1, new PairParser("a|b|c").parse());
        assertEquals(-1, new PairParser("ab").parse());
    }
}
