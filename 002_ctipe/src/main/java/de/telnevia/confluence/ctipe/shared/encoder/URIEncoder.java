/*
 * Turns a string into the form JavaScript's encodeURIComponent gives by post-processing
 * URLEncoder's UTF-8 output: each '+' becomes %20, and the escapes for ! ' ( ) ~ are turned back
 * into those characters, while every other character or escape is copied unchanged. For example
 * "it's (ok)" is encoded by URLEncoder as it%27s+%28ok%29 and leaves here as it's%20(ok).
 */
package de.telnevia.confluence.ctipe.shared.encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URIEncoder {
    private static final String CHARSET = StandardCharsets.UTF_8.name();

    /**
     * Encodes a text similar to JavaScripts encodeURIComponent method
     *
     * @param text string which needs to be encoded
     * @return encoded string
     */
    public static String encodeURIComponent(String text) {
        // An empty input returns at once; a null input fails here with a NullPointerException.
        if (text.isEmpty()) {
            return "";
        }

        String code;
        try {
            code = URLEncoder.encode(text, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrap into an unchecked exception
            // only keeps the method signature free of the checked one.
            throw new RuntimeException(e);
        }

        int textLength = text.length();
        int codeLength = code.length();
        // will contain the result by modifying irregular form of the already encoded value
        StringBuilder builder = new StringBuilder((textLength + codeLength + 1) / 2);
        for (int i = 0; i < codeLength; i++) {
            char entry = code.charAt(i);
            switch (entry) {
                case '+':
                    builder.append("%20");
                    break;
                case '%':
                    if (i > codeLength - 2) {
                        break;  // incomplete escape sequence, skipped
                    }
                    // Reads the two hex digits after '%' and moves i past them, so the loop
                    // resumes after the whole escape.
                    char charOne = code.charAt(++i);
                    char charTwo = code.charAt(++i);
                    switch (charOne) {
                        case '2':
                            switch (charTwo) {
                                case '1':
                                    builder.append("!");
                                    break;
                                case '7':
                                    builder.append("'");
                                    break;
                                case '8':
                                    builder.append("(");
                                    break;
                                case '9':
                                    builder.append(")");
                                    break;
                                default:
                                    // Escapes not listed above, such as %2C for a comma, are
                                    // copied as they were.
                                    builder.append("%").append(charOne).append(charTwo);
                            }
                            break;
                        case '7':
                            switch (charTwo) {
                                case 'E':
                                // URLEncoder writes uppercase hex, but a lowercase e is matched as
                                // well.
                                case 'e':
                                    builder.append("~");
                                    break;
                                default:
                                    builder.append("%").append(charOne).append(charTwo);
                            }
                            break;
                        default:
                            // Multi-byte UTF-8 escapes, e.g. %C3%A4 for ä, take this path and stay
                            // encoded.
                            builder.append("%").append(charOne).append(charTwo);
                    }
                    break;
                default:
                    builder.append(entry);
            }
        }

        return builder.toString();
    }
}
