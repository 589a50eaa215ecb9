/*
 * Splits a string at '|' into exactly two parts, which getFirst and getSecond return after parse.
 */
package app.motp;

public class PairParser {
    private String first;
    private String second;
    private String source;

    public PairParser(String str) {
        this.source = str;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }

    /**
     * Returns 0, or -1 with the fields unchanged; trailing empty parts are dropped, so "a|" fails
     * and "|b" succeeds.
     */
    public int parse() {
        String[] split = this.source.split("\\|");
        if (split == null || split.length != 2) {
            return -1;
        }
        this.first = split[0];
        this.second = split[1];
        return 0;
    }
}
