/*
 * Part of the stand-in server (see StandInServer): accounts and the system calls that go with them
 * (network/UserService, network/SystemService). Verification codes are printed to the server's log
 * instead of being sent by SMS.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

final class AccountRoutes {
    private final StandInServer s;
    private final Store db;
    private final Random random = new Random();

    AccountRoutes(StandInServer s) {
        this.s = s;
        this.db = s.store;
    }

    void register() {
        s.route("user/login", r -> {
            Store.User u = db.userByPhone(r.need("mobilePhone"));
            if (u == null || !r.need("password").equals(db.passwords.get(u.userId)))
                throw new StandInServer.ApiError("手机号或密码错误");
            u.token = Store.newToken();
            return u;
        });
        s.route("user/register", r -> {
            String phone = r.need("mobilePhone");
            checkCode(phone, 1, r.need("verificationCode"));
            if (db.userByPhone(phone) != null) throw new StandInServer.ApiError("该手机号已注册");
            Store.User u = new Store.User();
            u.userId = String.valueOf(10000 + db.users.size() + random.nextInt(1000) * 100);
            u.mobilePhone = phone;
            u.nickname = phone;
            u.imToken = Store.newToken();
            u.classNo = "未分配";
            u.role = 1;
            u.level = 1;
            u.gender = 2;
            u.avatar = "";
            u.QRCode = "http://www.scan.example/user/" + u.userId;
            db.users.add(u);
            db.passwords.put(u.userId, r.need("password"));
            return null;
        });
        s.route("user/resetPassword", r -> {
            String phone = r.need("mobilePhone");
            checkCode(phone, 2, r.need("verificationCode"));
            Store.User u = db.userByPhone(phone);
            if (u == null) throw new StandInServer.ApiError("该手机号未注册");
            db.passwords.put(u.userId, r.need("newPassword"));
            u.token = null;
            return null;
        });
        s.route("user/getUserInfo", r -> {
            if (r.param("token") != null) return r.user();
            Store.User u = db.userById(r.need("userId"));
            if (u == null) throw new StandInServer.ApiError("用户不存在或账号被封停");
            return u;
        });
        s.route("user/getNewImToken", r -> {
            Store.User u = db.userById(r.need("userId"));
            if (u == null) throw new StandInServer.ApiError("用户不存在或账号被封停");
            u.imToken = Store.newToken();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("imToken", u.imToken);
            return data;
        });
        s.route("system/sendVerificationCode", r -> {
            String phone = r.need("mobilePhone");
            int use = r.needInt("use");
            if (!phone.matches("1\\d{10}")) throw new StandInServer.ApiError("手机号格式不正确");
            if (use == 1 && db.userByPhone(phone) != null) throw new StandInServer.ApiError("该手机号已注册");
            if (use == 2 && db.userByPhone(phone) == null) throw new StandInServer.ApiError("该手机号未注册");
            String code = String.format("%06d", random.nextInt(1000000));
            db.codes.put(phone + "/" + use, code);
            StandInServer.log("SMS to " + phone + ": verification code " + code);
            return null;
        });
        s.route("system/serviceAgreement", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("confidentialityAgreement", db.confidentialityAgreement);
            data.put("serviceAgreement", db.serviceAgreement);
            return data;
        });
        s.route("system/getServicePhone", r -> db.servicePhone);
    }

    private void checkCode(String phone, int use, String code) {
        if (!code.equals(db.codes.get(phone + "/" + use))) throw new StandInServer.ApiError("验证码错误");
        db.codes.remove(phone + "/" + use);
    }
}
