/*
 * Endpoints of the backend stand-in for settings and the merchant account (see Backend): shop
 * info and its photos, the shop notice (text and carousel images), points rules and the
 * points-to-cash ratio, feedback, the shop's location, industry types, cities, bank branches,
 * staff sign-ins, member points (lists and adjust), and the filings: new merchants (cert upload
 * then terminal binding), old merchants (agent filing then binding).
 *
 * Store: "merchants" (merchantName, mid, longitude, latitude are kept there; staff sign-ins are
 * merchants with a parentID); "merchantInfos" {merchantId, contacterName, ..., merchantPhoto,
 * businessLicence}; "notices" {merchantID, imgUrl, urlOrder} and "noticeTexts" {merchantID,
 * introduce}; "pointRules" {id, merId, ruleName, arithType 1 visits / 2 amount / 3 birthday,
 * pointPara, point, enabled}; "pointsCashPercent" {merchantID, point, amount}; "feedbacks";
 * "industryTypes", "cities", "bankBranches" (lookups); "filings" {MID, TID, SN, rname, ...,
 * source "app"/"agent"}; "mposTerminals" (shared with MposApi: a bound terminal is added there);
 * "pointRecords" {id, memID, merchantID, point, type, time}; "images" {name: base64} (the uploaded
 * photos, answered at their addresses). Members' "birthday" (yyyy-MM-dd) is read when present.
 *
 * earnedPoints / pointAmountPercent are the points rules as checkout is to apply them.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

class SettingsApi {
    private static final String CORE = "/CubeCoreConsole/";
    private static final String IMAGE_HOST = "http://www.image-host.example/images/";
    private static final String[] INFO_FIELDS = {"contacterName", "contacterPhone", "qq", "landmark", "city",
            "industryType", "industryTypeId", "merInfoDetail", "address", "memRules"};

    static void register(Backend b) {
        shopInfo(b);
        notices(b);
        points(b);
        filings(b);
        // the uploaded photos (shop logo, licence, notice images) at the addresses saveImage hands out
        b.onFolder("/images/", req -> {
            JsonObject images = b.store.has("images") ? b.store.getAsJsonObject("images") : new JsonObject();
            String name = req.path.substring(req.path.lastIndexOf('/') + 1);
            return images.has(name) ? Base64.getDecoder().decode(images.get(name).getAsString()) : null;
        });
        b.on(CORE + "inforFeedBack/userInfoFeedBack.do", req -> {
            if (req.p("feedbackInfo").trim().isEmpty()) {
                return Backend.obj("status", "0", "message", "反馈内容不能为空");
            }
            b.list("feedbacks").add(Backend.obj("userName", req.p("userName"), "feedbackInfo", req.p("feedbackInfo"),
                    "email", req.p("email"), "phone", req.p("phone"), "cellphoneBrand", req.p("cellphoneBrand"),
                    "time", now()));
            return Backend.obj("status", "1", "message", "提交成功");
        });
        b.on(CORE + "merchant/setLocation.do", req -> {
            JsonObject m = b.find("merchants", "merchantID", req.p("merchantID"));
            if (m == null || req.p("longitude").isEmpty() || req.p("latitude").isEmpty()) {
                return Backend.obj("status", "0", "message", "参数错误");
            }
            m.addProperty("longitude", req.p("longitude"));
            m.addProperty("latitude", req.p("latitude"));
            return Backend.obj("status", "1");
        });
        b.on(CORE + "parameterQuery/queryIndustryType.do",
                req -> Backend.obj("status", "1", "obj", b.list("industryTypes")));
        b.on(CORE + "parameterQuery/queryCity.do", req -> Backend.obj("status", "1", "cityList", b.list("cities")));
        b.on(CORE + "parameterQuery/queryBankInfo.do", req -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : b.list("bankBranches")) {
                JsonObject o = e.getAsJsonObject();
                if (s(o, "bank").equals(req.p("bankName")) && s(o, "province").equals(req.p("province"))
                        && s(o, "bankName").contains(req.p("keyword"))) {
                    found.add(Backend.obj("bankName", s(o, "bankName"), "bankNum", s(o, "bankNum")));
                }
            }
            return found.size() == 0 ? Backend.obj("status", "3") : Backend.obj("status", "1", "bankList", found);
        });
        b.on(CORE + "merchant/adduser.do", req -> {
            JsonObject parent = b.find("merchants", "merchantID", req.p("merchantID"));
            if (parent == null || !s(parent, "parentID").isEmpty()) {
                return Backend.obj("status", "0", "message", "只有主账号可以添加店员");
            }
            if (b.find("merchants", "loginName", req.p("loginName")) != null) {
                return Backend.obj("status", "2", "message", "该手机号已注册");
            }
            b.list("merchants").add(Backend.obj("merchantID", b.nextId("merchant"), "loginName", req.p("loginName"),
                    "password", req.p("userPassword"), "merchantName", s(parent, "merchantName"),
                    "userName", req.p("userName"), "parentID", s(parent, "merchantID"),
                    "permissionValue", s(parent, "permissionValue"), "mid", s(parent, "mid")));
            return Backend.obj("status", "1", "message", "添加成功");
        });
        b.on("/aboutus/hyb.html", req -> "<html><body><h1>关于我们</h1></body></html>");
    }

    /**
     * The points that the member's consumption of this amount earns by the merchant's enabled
     * rules; called before the consumption is recorded.
     */
    static int earnedPoints(Backend b, String merchantID, String memID, double amount) {
        int points = 0;
        for (JsonElement e : b.list("pointRules")) {
            JsonObject r = e.getAsJsonObject();
            if (!s(r, "merId").equals(merchantID) || !"1".equals(s(r, "enabled"))) {
                continue;
            }
            int para = Integer.parseInt(s(r, "pointPara"));
            if ("1".equals(s(r, "arithType"))) {
                long visits = 1;
                for (JsonElement c : b.list("consumptions")) {
                    JsonObject c1 = c.getAsJsonObject();
                    if (s(c1, "merchantID").equals(merchantID) && s(c1, "memID").equals(memID)) {
                        visits++;
                    }
                }
                points += para > 0 && visits % para == 0 ? Integer.parseInt(s(r, "point")) : 0;
            } else if ("2".equals(s(r, "arithType")) && para > 0) {
                points += (int) (amount / para) * Integer.parseInt(s(r, "point"));
            }
        }
        return points;
    }

    /** The merchant's points-to-cash ratio as "points:amount" (checkout's pointAmountPercent). */
    static String pointAmountPercent(Backend b, String merchantID) {
        JsonObject p = b.find("pointsCashPercent", "merchantID", merchantID);
        return p == null ? "100:1" : s(p, "point") + ":" + s(p, "amount");
    }

    private static void shopInfo(Backend b) {
        b.on(CORE + "merchant/queryInfo.do", req -> {
            JsonObject m = b.find("merchants", "merchantID", req.p("merchantId"));
            if (m == null) {
                return Backend.obj("status", "0", "message", "商户不存在");
            }
            JsonObject info = info(b, req.p("merchantId")).deepCopy();
            info.addProperty("merchantName", s(m, "merchantName"));
            return Backend.obj("status", "1", "MerchantInfo", info);
        });
        b.on(CORE + "merchant/addInfo.do", req -> {
            JsonObject m = b.find("merchants", "merchantID", req.p("merchantId"));
            if (m == null || req.p("merchantName").isEmpty()) {
                return Backend.obj("status", "0", "message", "参数错误");
            }
            JsonObject info = info(b, req.p("merchantId"));
            for (String f : INFO_FIELDS) {
                info.addProperty(f, req.p(f));
            }
            m.addProperty("merchantName", req.p("merchantName"));
            return Backend.obj("status", "1");
        });
        b.on(CORE + "merchant/modifyBusinessLicence.do",
                req -> photo(b, req, req.p("merchantid"), "businessLicence", "licence_"));
        b.on(CORE + "MerchantNotice/updateImage.do", req -> photo(b, req, req.p("merchanId"), "merchantPhoto", "logo_"));
    }

    private static Object photo(Backend b, Backend.Req req, String merchantID, String field, String prefix) {
        if (b.find("merchants", "merchantID", merchantID) == null || !req.files.containsKey("qwe")) {
            return Backend.obj("status", "0", "message", "参数错误");
        }
        info(b, merchantID).addProperty(field, saveImage(b, prefix + merchantID, req.files.get("qwe")));
        return Backend.obj("status", "1");
    }

    private static void notices(Backend b) {
        // a seeded notice's image address: a plain image made now
        b.onFolder("/upload/notice/", req -> {
            for (JsonElement e : b.list("notices")) {
                if (new URL(s(e.getAsJsonObject(), "imgUrl")).getPath().equals(req.path)) {
                    return Backend.plainImage(req.path);
                }
            }
            return null;
        });
        b.on(CORE + "MerchantNotice/queryNotice.do", req -> {
            JsonArray imgList = new JsonArray();
            JsonArray url = new JsonArray();
            for (JsonElement e : b.list("notices")) {
                JsonObject n = e.getAsJsonObject();
                if (s(n, "merchantID").equals(req.p("merchanId"))) {
                    imgList.add(Backend.obj("imgUrl", s(n, "imgUrl"), "urlOrder", s(n, "urlOrder")));
                    url.add(s(n, "imgUrl"));
                }
            }
            JsonObject text = b.find("noticeTexts", "merchantID", req.p("merchanId"));
            return Backend.obj("status", "1", "imgList", imgList, "url", url,
                    "introduce", text == null ? "" : s(text, "introduce"));
        });
        b.on(CORE + "MerchantNotice/addNotice.do", req -> {
            String merchantID = req.p("merchanId");
            if (b.find("merchants", "merchantID", merchantID) == null || !req.files.containsKey("qwe")) {
                return Backend.obj("status", "0", "message", "参数错误");
            }
            String order = req.p("urlOrder");
            JsonArray notices = b.list("notices");
            for (int i = notices.size() - 1; i >= 0; i--) {
                JsonObject n = notices.get(i).getAsJsonObject();
                if (s(n, "merchantID").equals(merchantID) && s(n, "urlOrder").equals(order)) {
                    notices.remove(i);
                }
            }
            String url = saveImage(b, "notice_" + merchantID + "_" + order, req.files.get("qwe"));
            notices.add(Backend.obj("merchantID", merchantID, "imgUrl", url, "urlOrder", order));
            return Backend.obj("status", "1", "imgUrl", url);
        });
        b.on(CORE + "MerchantNotice/updateNotice.do", req -> {
            if (b.find("merchants", "merchantID", req.p("merchanId")) == null) {
                return Backend.obj("status", "0", "message", "商户不存在");
            }
            JsonObject text = b.find("noticeTexts", "merchantID", req.p("merchanId"));
            if (text == null) {
                text = Backend.obj("merchantID", req.p("merchanId"));
                b.list("noticeTexts").add(text);
            }
            text.addProperty("introduce", req.p("introduce"));
            return Backend.obj("status", "1");
        });
    }

    private static void points(Backend b) {
        b.on(CORE + "pointRules/queryPointRules.do", req -> {
            JsonArray rules = new JsonArray();
            for (JsonElement e : b.list("pointRules")) {
                if (s(e.getAsJsonObject(), "merId").equals(req.p("merchantId"))) {
                    rules.add(e);
                }
            }
            return Backend.obj("status", "1", "ruleList", rules);
        });
        b.on(CORE + "pointRules/updatePointRules.do", req -> {
            JsonArray updates = req.json.getAsJsonArray("dateUpdate");
            for (JsonElement e : updates) {
                JsonObject u = e.getAsJsonObject();
                if (b.find("pointRules", "id", s(u, "id")) == null
                        || !s(u, "pointPara").matches("\\d+") || !s(u, "point").matches("\\d+")) {
                    return Backend.obj("status", "0", "message", "规则有误");
                }
            }
            for (JsonElement e : updates) {
                JsonObject u = e.getAsJsonObject();
                JsonObject r = b.find("pointRules", "id", s(u, "id"));
                for (String f : new String[] {"pointPara", "point", "enabled"}) {
                    r.addProperty(f, s(u, f));
                }
            }
            return Backend.obj("status", "1");
        });
        b.on(CORE + "MerchantPointsCashPercent/queryPointsCashPercent.do", req -> {
            JsonObject p = b.find("pointsCashPercent", "merchantID", req.p("merchantID"));
            return p == null ? Backend.obj("status", "0")
                    : Backend.obj("status", "1", "point", s(p, "point"), "amount", s(p, "amount"));
        });
        b.on(CORE + "MerchantPointsCashPercent/setPointsCashPercent.do", req -> {
            if (!req.p("Points").matches("[1-9]\\d*") || !req.p("Amount").matches("[1-9]\\d*")) {
                return Backend.obj("status", "0", "message", "比例有误");
            }
            JsonObject p = b.find("pointsCashPercent", "merchantID", req.p("merchantID"));
            if (p == null) {
                p = Backend.obj("merchantID", req.p("merchantID"));
                b.list("pointsCashPercent").add(p);
            }
            p.addProperty("point", req.p("Points"));
            p.addProperty("amount", req.p("Amount"));
            return Backend.obj("status", "1");
        });
        b.on(CORE + "merPoint/queryMemberPoint.do", req -> members(b, req.p("merchantID"), "all"));
        b.on(CORE + "merchant/membermanage/queryZeroPointMember.do", req -> members(b, req.p("merchantID"), "zero"));
        b.on(CORE + "merchant/membermanage/queryBirthdayMember.do", req -> members(b, req.p("merchantID"), "birthday"));
        b.on(CORE + "ManagePoints/adjustPoint.do", req -> {
            JsonObject m = b.find("members", "memID", req.p("memID"));
            if (m == null || !s(m, "merchantID").equals(req.p("merchantID")) || !req.p("point").matches("\\d+")) {
                return Backend.obj("status", "0", "message", "参数错误");
            }
            int delta = Integer.parseInt(req.p("point")) * ("1".equals(req.p("adjustType")) ? -1 : 1);
            int point = Integer.parseInt(s(m, "point")) + delta;
            if (point < 0) {
                return Backend.obj("status", "0", "message", "会员积分不足");
            }
            m.addProperty("point", String.valueOf(point));
            b.list("pointRecords").add(Backend.obj("id", b.nextId("pointRecord"), "memID", req.p("memID"), "merchantID", req.p("merchantID"),
                    "point", String.valueOf(delta), "type", "调整", "time", now()));
            return Backend.obj("status", "1");
        });
    }

    private static Object members(Backend b, String merchantID, String which) {
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        JsonArray list = new JsonArray();
        for (JsonElement e : b.list("members")) {
            JsonObject m = e.getAsJsonObject();
            if (!s(m, "merchantID").equals(merchantID)
                    || "zero".equals(which) && Integer.parseInt(s(m, "point")) != 0
                    || "birthday".equals(which) && !s(m, "birthday").endsWith(today)) {
                continue;
            }
            list.add(Backend.obj("memID", s(m, "memID"), "userName", s(m, "userName"),
                    "cellPhone", s(m, "cellPhone"), "point", s(m, "point")));
        }
        return list.size() == 0 ? Backend.obj("status", "3", "memberList", list)
                : Backend.obj("status", "1", "memberList", list);
    }

    private static void filings(Backend b) {
        b.on("/HrtApp/phone/phoneMicroMerchantInfo_addMicroMerchantInfo.action", req -> {
            for (String f : new String[] {"sn", "legalNum", "rname", "bankAccName", "bankAccNo", "contactPerson",
                    "contactPhone"}) {
                if (req.p(f).isEmpty()) {
                    return Backend.obj("success", false, "msg", "缺少" + f);
                }
            }
            for (String f : new String[] {"legalUploadFile", "materialUpLoadFile", "materialUpLoad1File",
                    "materialUpLoad2File"}) {
                if (!req.files.containsKey(f) || req.files.get(f).length == 0) {
                    return Backend.obj("success", false, "msg", "缺少照片" + f);
                }
            }
            if (b.find("filings", "SN", req.p("sn")) != null) {
                return Backend.obj("success", false, "msg", "该SN已报单");
            }
            JsonObject filing = Backend.obj("MID", "86410000000" + b.nextId("mid"), "TID", "2" + b.nextId("tid") + "000",
                    "SN", req.p("sn"), "rname", req.p("rname"), "source", "app", "status", "1");
            for (String f : new String[] {"legalNum", "bankAccName", "bankAccNo", "contactPerson", "contactPhone",
                    "bankBranch", "payBankId", "bankName", "bankSendCode", "bankProvinceCode", "raddr", "bno"}) {
                filing.addProperty(f, req.p(f));
            }
            JsonArray photos = new JsonArray();
            req.files.keySet().forEach(photos::add);
            filing.add("photos", photos);
            b.list("filings").add(filing);
            return Backend.obj("success", true, "msg", "", "obj", terminalOf(filing));
        });
        b.on("/HrtApp/phone/phoneMicroMerchantInfo_addMerchantTermianalInfoByPhone.action", req -> {
            JsonObject filing = b.find("filings", "MID", req.p("mid"));
            if (filing == null || !s(filing, "rname").equals(req.p("rname"))) {
                return Backend.obj("success", false, "msg", "没有找到该商户的报单信息");
            }
            if (req.p("sn").isEmpty()) {
                return Backend.obj("success", false, "msg", "SN不能为空");
            }
            if (s(filing, "SN").isEmpty()) {
                filing.addProperty("SN", req.p("sn"));
                filing.addProperty("TID", "3" + b.nextId("tid") + "000");
            } else if (!s(filing, "SN").equals(req.p("sn"))) {
                return Backend.obj("success", false, "msg", "该商户已绑定其他终端");
            }
            return Backend.obj("success", true, "msg", "", "obj", terminalOf(filing));
        });
        b.on(CORE + "mpos/insertTerminal.do", req -> bind(b, req, "0"));
        b.on(CORE + "oldConsumerBindPos/bindPos.do", req -> bind(b, req, "1"));
    }

    /** Binds a filed terminal (MID, TID, SN) to the merchant; replies ok with okStatus. */
    private static Object bind(Backend b, Backend.Req req, String okStatus) {
        String fail = "0".equals(okStatus) ? "1" : "0";
        JsonObject filing = b.find("filings", "MID", req.p("mid"));
        JsonObject merchant = b.find("merchants", "merchantID", req.p("merchantID"));
        if (filing == null || merchant == null || !s(filing, "TID").equals(req.p("tid"))
                || !s(filing, "SN").equals(req.p("terminateSn"))) {
            return Backend.obj("status", fail, "message", "终端信息不符");
        }
        JsonObject t = null;
        for (JsonElement e : b.list("mposTerminals")) {
            if (s(e.getAsJsonObject(), "tid").equals(req.p("tid"))) {
                t = e.getAsJsonObject();
            }
        }
        if (t == null) {
            t = Backend.obj("mid", req.p("mid"), "tid", req.p("tid"), "sn", req.p("terminateSn"), "tpdu", "6000030000",
                    "batachNo", "000001", "transFlowNo", "000001", "invNum", "000001", "agentId", req.p("agentId"),
                    "tmk", "11111111111111112222222222222222", "pik", "0123456789ABCDEFFEDCBA9876543210",
                    "mak", "89ABCDEF0123456776543210FEDCBA98", "bandState", "0");
            b.list("mposTerminals").add(t);
        }
        t.addProperty("merchantID", req.p("merchantID"));
        merchant.addProperty("mid", req.p("mid"));
        return Backend.obj("status", okStatus, "message", "绑定成功");
    }

    private static JsonArray terminalOf(JsonObject filing) {
        JsonArray obj = new JsonArray();
        obj.add(Backend.obj("MID", s(filing, "MID"), "TID", s(filing, "TID"), "SN", s(filing, "SN")));
        return obj;
    }

    private static JsonObject info(Backend b, String merchantID) {
        JsonObject info = b.find("merchantInfos", "merchantId", merchantID);
        if (info == null) {
            info = Backend.obj("merchantId", merchantID);
            for (String f : INFO_FIELDS) {
                info.addProperty(f, "");
            }
            info.addProperty("merchantPhoto", "");
            info.addProperty("businessLicence", "");
            b.list("merchantInfos").add(info);
        }
        return info;
    }

    private static String saveImage(Backend b, String name, byte[] bytes) {
        if (!b.store.has("images")) {
            b.store.add("images", new JsonObject());
        }
        b.store.getAsJsonObject("images").addProperty(name + ".jpg", Base64.getEncoder().encodeToString(bytes));
        return IMAGE_HOST + name + ".jpg";
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
