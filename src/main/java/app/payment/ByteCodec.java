package app.payment;

import java.io.ByteArrayOutputStream;

/**
 * This class provides functionality convert  between bytes and character sequences.
 */
public abstract class ByteCodec {

    // Array of characters for converting digits to hex string
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Converts an byte array to an hexadecimal string.
     *
     * @param input The byte array to convert
     * @return The string
     */
    public static String toLowerHexString(byte[] input) {
        char[] hex = "0123456789abcdef".toCharArray();
        char[] output = new char[input.length * 2];

        int v;
        for (int i = 0; i < input.length; i++) {
            v = input[i] & 0xFF;
            output[i*2]   = hex[v >>> 4];
            output[i*2+1] = hex[v & 0x0F];
        }

        return new String(output);
    }

    /**
     * Converts a set of hex digit characters to a byte array.
     * Every char value represents one hex digit; two chars form one byte.
     *
     * @param src
     *            set of character
     * @return result
     * @throws ServerException
     */
    public static byte[] fromHexChars(char[] src) throws ServerException {
        int len = src.length;
        if ((len & 1) != 0)
            throw new ServerException("Odd number of characters.");
        byte[] dst = new byte[len >> 1];
        for (int i = 0; i < len; i += 2) {
            dst[i >> 1] = (byte) ((hexDigitValue(src[i], i) << 4) | hexDigitValue(src[i + 1], i + 1));
        }
        return dst;
    }

    /**
     * Generate a byte array from its hex representation:
     * A byte is encoded as 2 hex digits.
     * The digit of lower index represents the bit of higher significance.
     *
     * @param src
     *            string to be converted
     * @return result
     * @throws ServerException
     */
    public static byte[] fromHexString(String src) throws ServerException {
        return fromHexChars(src.toCharArray());
    }

    /**
     * Creates a character array from its binary representation:
     * A byte is encoded as 2 hex digits.
     * The digit of lower index represents the bit of higher significance.
     *
     * @param src
     *            bytes of binary data
     * @return character representation
     */
    public static char[] toHexChars(byte[] src) {
        int len = src.length;
        char[] dst = new char[len << 1];

        for (int i = 0, j = 0; i < len; i++) {
            dst[j++] = HEX_DIGITS[(src[i] & 0xF0) >>> 4];
            dst[j++] = HEX_DIGITS[(src[i] & 0x0F)];
        }

        return dst;
    }

    /**
     * Creates a string from the hex representation of a byte array.
     * A byte is encoded as 2 hex digits.
     * The digit of lower index represents the bit of higher significance.
     *
     * @param src
     *            bytes in binary form
     * @return string in hex representation
     */
    public static String toHexString(byte[] src) {
        if (src == null)
            throw new NullPointerException();
        return new String(toHexChars(src));
    }

    /**
     * Parses a blob of hex values, ignoring whitespace, '*' and '-'
     * @param str input string
     * @return output blob
     */
    public static byte[] parseHexBytes(final String str) {

        final String numericStr = str.replaceAll("[\\s*-]*", "");
        if (numericStr.length() % 2 != 0)
            throw new NumberFormatException("Odd number of hex digits: " + numericStr.length());
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (int i = 0; i < numericStr.length(); i += 2)
            result.write(Integer.valueOf(numericStr.substring(i, i + 2), 16));

        return result.toByteArray();
    }

    protected static int hexDigitValue(char xdigit, int index) throws ServerException {
        int rtn = Character.digit(xdigit, 16);
        if (rtn == -1)
            throw new ServerException("Illegal hexadecimal charcter "
                    + xdigit + " at index " + index);
        return rtn;
    }

}
