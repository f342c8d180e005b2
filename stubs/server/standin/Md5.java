/* Part of the stand-in server (see StandInServer): lower-case hex MD5, as the app sends passwords. */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Md5 {
    static String hex(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
