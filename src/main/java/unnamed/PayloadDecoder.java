package unnamed;

import android.util.Base64;

/**
 * Decodes a delta .info payload served as Base64 text. Anything that is not strict Base64 is
 * refused with an exception, so the caller can fall back to reading the text as plain JSON.
 */
public final class PayloadDecoder {

    public PayloadDecoder() {
    }

    /**
     * Line breaks and other whitespace are ignored; the rest must be whole groups of four
     * characters from the standard alphabet with at most two '=' at the end.
     */
    public byte[] decode(String text) {
        if (text == null) throw new IllegalArgumentException("No payload");
        StringBuilder compact = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) compact.append(c);
        }
        int length = compact.length();
        if (length == 0 || length % 4 != 0) throw new IllegalArgumentException("Not Base64: bad length");
        int padding = 0;
        for (int i = 0; i < length; i++) {
            char c = compact.charAt(i);
            if (c == '=') {
                if (i < length - 2) throw new IllegalArgumentException("Not Base64: misplaced padding");
                padding++;
            } else if (padding > 0 || !isBase64Char(c)) {
                throw new IllegalArgumentException("Not Base64: character " + c);
            }
        }
        return Base64.decode(compact.toString(), Base64.DEFAULT);
    }

    private static boolean isBase64Char(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
    }
}
