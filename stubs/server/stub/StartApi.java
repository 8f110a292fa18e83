/*
 * Endpoints of the backend stand-in for the app's start (see Backend): sign-in, register with its
 * SMS code, find and reset the password, the push device upload, the merchant's review status,
 * the update check with its package, and the agreement page. Merchants live in store "merchants";
 * SMS codes sent to a phone in "smsCodes" {loginName, code}; pushed devices in "devices"; the
 * latest app version in "appVersion" {apkversion, url, versionDesc}.
 */
package stub;

import com.google.gson.JsonObject;

import java.util.Random;

class StartApi {
    private static final String BASE = "/CubeCoreConsole/merchant/";

    static void register(Backend b) {
        b.on(BASE + "merlogin.do", req -> {
            JsonObject m = b.find("merchants", "loginName", req.p("loginName"));
            if (m == null) {
                return Backend.obj("status", "3", "message", "用户名不存在");
            }
            if (!m.get("password").getAsString().equals(req.p("userPassword"))) {
                return Backend.obj("status", "2", "message", "用户名或密码错误");
            }
            return session(m, "登录成功");
        });
        b.on(BASE + "getRegisterCode.do", req -> {
            if (b.find("merchants", "loginName", req.p("loginName")) != null) {
                return Backend.obj("status", "2", "message", "该号码已经注册");
            }
            sendCode(b, req.p("loginName"));
            return Backend.obj("status", "1", "message", "");
        });
        b.on(BASE + "register.do", req -> {
            String loginName = req.p("loginName");
            if (b.find("merchants", "loginName", loginName) != null) {
                return Backend.obj("status", "0", "message", "该号码已经注册");
            }
            if (!codeMatches(b, loginName, req.p("validateCode"))) {
                return Backend.obj("status", "0", "message", "验证码错误");
            }
            JsonObject m = Backend.obj("merchantID", b.nextId("merchant"), "loginName", loginName,
                    "password", req.p("userPassword"), "merchantName", "商户" + loginName.substring(7),
                    "parentID", "", "permissionValue", "1", "mid", "", "merstatus", "3");
            b.list("merchants").add(m);
            return session(m, "注册成功");
        });
        b.on(BASE + "getCode.do", req -> {
            JsonObject m = b.find("merchants", "loginName", req.p("loginName"));
            if (m == null) {
                return Backend.obj("status", "2", "message", "账号不存在");
            }
            sendCode(b, req.p("loginName"));
            return Backend.obj("status", "1", "message", "", "merchantID", m.get("merchantID").getAsString());
        });
        b.on(BASE + "checkCode.do", req -> codeMatches(b, req.p("loginName"), req.p("validateCode"))
                ? Backend.obj("status", "1", "message", "")
                : Backend.obj("status", "2", "message", "验证码错误"));
        b.on(BASE + "repassword.do", req -> {
            JsonObject m = b.find("merchants", "merchantID", req.p("merchantID"));
            if (m == null || req.p("password").isEmpty()) {
                return Backend.obj("status", "0", "message", "修改失败");
            }
            m.addProperty("password", req.p("password"));
            return session(m, "密码修改成功");
        });
        b.on(BASE + "queryStatus.do", req -> {
            JsonObject m = b.find("merchants", "merchantID", req.p("merchantID"));
            if (m == null) {
                return Backend.obj("status", "0", "message", "商户不存在");
            }
            return Backend.obj("status", "1", "merstatus", m.has("merstatus") ? m.get("merstatus").getAsString() : "1",
                    "returnReason", "");
        });
        b.on("/CubeCoreConsole/merchantPush/sendDeviceInfo.do", req -> {
            JsonObject device = req.json == null ? new JsonObject() : req.json.deepCopy();
            b.list("devices").add(device);
            return Backend.obj("status", "1", "message", "");
        });
        b.on(BASE + "queryVersion.do", req -> {
            JsonObject v = b.store.getAsJsonObject("appVersion").deepCopy();
            v.addProperty("status", "0");
            return v;
        });
        b.on("/download/android/hybsh.apk", req -> "APK " + b.store.getAsJsonObject("appVersion").get("apkversion").getAsString());
        b.on("/aggrement.html", req -> "<html><body><h3>商家收银条款</h3><p>商户使用本应用收款、发券及管理会员，须遵守平台的收银规则。</p></body></html>");
    }

    /** The reply of sign-in, register and reset: the merchant's session fields. */
    private static JsonObject session(JsonObject m, String message) {
        return Backend.obj("status", "1", "message", message,
                "merchantID", m.get("merchantID").getAsString(),
                "merchantName", m.get("merchantName").getAsString(),
                "parentID", m.get("parentID").getAsString(),
                "permmisionValue", m.get("permissionValue").getAsString(),
                "mid", m.get("mid").getAsString());
    }

    /** The server's SMS: a new 6-digit code for the phone, kept (and readable) in "smsCodes". */
    private static void sendCode(Backend b, String loginName) {
        JsonObject sms = b.find("smsCodes", "loginName", loginName);
        if (sms == null) {
            sms = Backend.obj("loginName", loginName);
            b.list("smsCodes").add(sms);
        }
        sms.addProperty("code", String.format("%06d", new Random().nextInt(1000000)));
    }

    private static boolean codeMatches(Backend b, String loginName, String code) {
        JsonObject sms = b.find("smsCodes", "loginName", loginName);
        return sms != null && !code.isEmpty() && sms.get("code").getAsString().equals(code);
    }
}
