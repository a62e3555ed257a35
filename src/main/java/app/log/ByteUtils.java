package app.log;

/**
 * <p>Static methods for working with byte arrays.</p>
 */
public class ByteUtils {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * Converts the bytes array into its hexadecimal string representation and truncates at maximum
     * of {@code maxBytes}.<p/>
     * For example, {@code toHexString(new byte[]{0x23, 0x23, 0x12}, 10)} yields {@code "23 23 12 "}.
     *
     * @param bytes    the bytes to convert
     * @param maxBytes maximum number of bytes
     * @return a string with two hexadecimal digits and a space printed per byte
     */
    public static String toHexString(byte[] bytes, final int maxBytes) {
        final int printedLength = Math.min(maxBytes, bytes.length);
        // Three chars per byte. An empty array or a maxBytes of zero gives "", and a negative
        // maxBytes throws NegativeArraySizeException.
        final char[] chars = new char[printedLength * 3];
        for (int i = 0; i < printedLength; i++) {
            // Masking maps negative bytes into 0..255, e.g. (byte)0xAB gives 171, printed as "AB".
            int k = bytes[i] & 0xFF;
            final int idx = i * 3;
            chars[idx] = HEX_DIGITS[k >>> 4];
            chars[idx + 1] = HEX_DIGITS[k & 0xF];
            chars[idx + 2] = ' ';
        }
        return new String(chars);
    }

    public static boolean isSpsNalUnit(byte[] nal){
        // Requires the four-byte start code 00 00 00 01, then a header byte matching one of two
        // values. A three-byte start code returns false.
        if(nal==null||nal.length<5) return false;
        return  nal[0] == 0 &&
                nal[1] == 0&&
                nal[2] == 0&&
                nal[3] == 1
                && (nal[4] == (byte)0x67 || nal[4] == (byte)0x42);
    }
}
