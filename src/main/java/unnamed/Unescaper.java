package unnamed;

public final class Unescaper {
    private Unescaper() {
    }

    public static String unescape(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        int pos = 0;
        while (pos < len) {
            char ch = s.charAt(pos++);
            if (ch == '\\') {
                char escaped = s.charAt(pos++);
                if (escaped == 'u') {
                    // the next four hex digits give the character code
                    int value = 0;
                    // Each digit shifts the value left by 4 bits; digits 0, 0, 4, 1 give
                    // ((0*16+0)*16+4)*16+1 = 65.
                    for (int digit = 0; digit < 4; digit++) {
                        char hex = s.charAt(pos++);
                        switch (hex) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Subtracting 48, the code of '0', gives the digit value; '7'
                                // gives 7.
                                value = (value << 4) + hex - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                // Letters count from 10; 'C' gives 10 + 67 - 65 = 12, and the
                                // lowercase branch below does the same from 97.
                                value = (value << 4) + 10 + hex - 65;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + hex - 97;
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    sb.append((char) value);
                    continue;
                }
                if (escaped == 't') {
                    escaped = '\t';
                } else if (escaped == 'r') {
                    escaped = '\r';
                } else if (escaped == 'n') {
                    escaped = '\n';
                } else if (escaped == 'f') {
                    escaped = '\f';
                }
                // An escaped character not listed above, such as a backslash or a quote, is kept
                // literally without its backslash.
                sb.append(escaped);
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
