/*
 * The stand-in server's state (see StandInServer): kept in memory, loaded from seed.json at start
 * and on reset().
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    /** A user as network/UserService returns it (bean UserInfo), with the MD5 of the password. */
    public static final class User {
        public String userId;
        public String token;
        public String imToken;
        public String nickname;
        public String avatar;
        public String signature;
        public String mobilePhone;
        public String classNo;
        public String area;
        public int gender;
        public int level;
        public int role;
        public int babaCurrency;
        public int showOxford;
        public String QRCode;
        public int needVerify;
        /** Shown to others on the profile page (user/getOtherUserInfo). */
        public String realname;
        public String birthday;
    }

    /** What seed.json holds. */
    static final class Seed {
        List<User> users = new ArrayList<>();
        /** Plain passwords by phone number. */
        Map<String, String> passwords = new HashMap<>();
        String serviceAgreement;
        String confidentialityAgreement;
        String servicePhone;
    }

    public List<User> users;
    /** MD5 of each user's password, by userId. */
    public final Map<String, String> passwords = new HashMap<>();
    public String serviceAgreement;
    public String confidentialityAgreement;
    public String servicePhone;
    /** The last verification code sent, by "phone/use". */
    public final Map<String, String> codes = new HashMap<>();

    Store() {
        reset();
    }

    public synchronized void reset() {
        Seed seed = StandInServer.seed("seed.json", Seed.class);
        users = seed.users;
        passwords.clear();
        for (User u : users) passwords.put(u.userId, Md5.hex(seed.passwords.get(u.mobilePhone)));
        serviceAgreement = seed.serviceAgreement;
        confidentialityAgreement = seed.confidentialityAgreement;
        servicePhone = seed.servicePhone;
        codes.clear();
    }

    public User userByToken(String token) {
        if (token == null) return null;
        for (User u : users) if (token.equals(u.token)) return u;
        return null;
    }

    public User userById(String userId) {
        for (User u : users) if (u.userId.equals(userId)) return u;
        return null;
    }

    public User userByPhone(String phone) {
        for (User u : users) if (phone.equals(u.mobilePhone)) return u;
        return null;
    }

    public User userByImToken(String imToken) {
        if (imToken == null) return null;
        for (User u : users) if (imToken.equals(u.imToken)) return u;
        return null;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
