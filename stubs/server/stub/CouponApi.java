/*
 * Endpoints of the backend stand-in for one area of the app (see Backend): coupon templates
 * (merchant/coupon/*: create, edit, publish, list, details, delete, disable) and sending coupons to
 * members (merAfterConsumeCoupon). State: "coupons" (templates), "couponImages" (couponID to the
 * uploaded image, base64, answered at the address handed out) and "memberCoupons" (coupons the
 * members hold).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

class CouponApi {
    /** The text fields addMerchantCoupon / updateMerchantCoupon send, kept as sent. */
    static final String[] FIELDS = {"merchantID", "couponName", "couponType", "couponOrigAmount", "couponCurrAmount",
            "startDate", "endDate", "couponContent", "isFree", "isAfterConsume", "isMerselfGiveout", "isPointExchange",
            "isAmountBuy", "isLimitGiveoutCount", "limitCount", "isDonation", "isRepeatGet", "getFrequnce",
            "couponPublishType", "creator"};
    /** The keys queryMerCouponDetails returns (every one must be there). */
    static final String[] DETAILS = {"limitCount", "isMerselfGiveout", "startDate", "isLimitGiveoutCount", "couponName",
            "couponPublishType", "isAmountBuy", "couponType", "getFrequnce", "isPointExchange", "merchantID", "endDate",
            "couponContent", "couponOrigAmount", "isDonation", "isAfterConsume", "couponID", "couponImage", "isFree",
            "couponCurrAmount", "isRepeatGet"};
    static final String BASE = "/CubeCoreConsole/merchant/coupon/";
    static final String IMAGES = "/CubeCoreConsole/upload/coupon/";

    static void register(Backend b) {
        b.on(BASE + "addMerchantCoupon.do", req -> save(b, req, null));
        b.on(BASE + "updateMerchantCoupon.do", req -> {
            JsonObject c = b.find("coupons", "couponID", req.p("couponID"));
            if (c == null || !"0".equals(s(c, "status"))) {
                throw new IllegalArgumentException("优惠券不存在或已发布");
            }
            return save(b, req, c);
        });
        b.on(BASE + "queryMerCouponDetails.do", req -> {
            JsonObject c = b.find("coupons", "couponID", req.p("couponID"));
            if (c == null) {
                return fail("优惠券不存在");
            }
            JsonObject d = new JsonObject();
            for (String k : DETAILS) {
                d.addProperty(k, s(c, k));
            }
            JsonArray data = new JsonArray();
            data.add(d);
            return Backend.obj("status", "1", "data", data);
        });
        b.on(BASE + "deleteCoupon.do", req -> {
            JsonObject c = b.find("coupons", "couponID", req.p("couponID"));
            if (c == null || !"0".equals(s(c, "status"))) {
                return fail("只能删除未发布的优惠券");
            }
            b.list("coupons").remove(c);
            b.list("couponImages").remove(b.find("couponImages", "couponID", s(c, "couponID")));
            return Backend.obj("status", "1");
        });
        b.on(BASE + "forbiddenCoupon.do", req -> {
            JsonObject c = b.find("coupons", "couponID", req.p("couponID"));
            if (c == null || !"1".equals(s(c, "status"))) {
                return fail("只能禁用已发布的优惠券");
            }
            c.addProperty("status", "2");
            // coupons members hold of it can no longer be used ("3": disabled)
            for (JsonElement e : b.list("memberCoupons")) {
                JsonObject mc = e.getAsJsonObject();
                if (s(c, "couponID").equals(s(mc, "couponID")) && "0".equals(s(mc, "status"))) {
                    mc.addProperty("status", "3");
                }
            }
            return Backend.obj("status", "1");
        });
        b.on(BASE + "queryMerNoPublishCoupon.do", req -> page(b, req, "0"));
        b.on(BASE + "queryMerPublishCoupon.do", req -> page(b, req, "1"));
        b.on("/CubeCoreConsole/merchant/consumeManager/merAfterConsumeCoupon.do", req -> send(b, req));
        b.onFolder(IMAGES, req -> {
            JsonObject img = b.find("couponImages", "couponID", req.path.substring(IMAGES.length()).replace(".jpg", ""));
            return img == null ? null : Base64.getDecoder().decode(s(img, "data"));
        });
    }

    /**
     * Creates (c == null) or updates a coupon template from the multipart fields and image. A
     * refusal is an HTTP error: the app reads no reply body here, only a failed upload.
     */
    private static Object save(Backend b, Backend.Req req, JsonObject c) {
        if (b.find("merchants", "merchantID", req.p("merchantID")) == null) {
            throw new IllegalArgumentException("商户不存在");
        }
        if (c == null) {
            c = new JsonObject();
            String id = b.nextId("coupon");
            c.addProperty("couponID", id);
            c.addProperty("templateID", id);
            c.addProperty("alreadySoldCount", "0");
            c.addProperty("couponImage", "");
            b.list("coupons").add(c);
        }
        for (String f : FIELDS) {
            c.addProperty(f, req.p(f));
        }
        String id = s(c, "couponID");
        c.addProperty("type", req.p("couponType"));
        c.addProperty("status", "1".equals(req.p("couponPublishType")) ? "1" : "0");
        // the names the lists use for the same values
        c.addProperty("couponStartDate", req.p("startDate"));
        c.addProperty("couponEndDate", req.p("endDate"));
        c.addProperty("isLimitGiveoutcount", req.p("isLimitGiveoutCount"));
        c.addProperty("islimit", req.p("isLimitGiveoutCount"));
        c.addProperty("remainCount", remain(c));
        byte[] image = req.files.get("image");
        if (image != null) {
            JsonObject img = b.find("couponImages", "couponID", id);
            if (img == null) {
                img = Backend.obj("couponID", id);
                b.list("couponImages").add(img);
            }
            img.addProperty("data", Base64.getEncoder().encodeToString(image));
            String url = "http://www.shop-api.example" + IMAGES + id + ".jpg";
            c.addProperty("couponImage", url);
            c.addProperty("couponURL", url);
        }
        return Backend.obj("status", "1", "couponID", id);
    }

    private static String remain(JsonObject c) {
        if (!"0".equals(s(c, "isLimitGiveoutCount"))) {
            return "不限";
        }
        int left = toInt(s(c, "limitCount")) - toInt(s(c, "alreadySoldCount"));
        return String.valueOf(Math.max(left, 0));
    }

    /** One page of the merchant's templates with this status, filtered by a name part. */
    private static Object page(Backend b, Backend.Req req, String status) {
        JsonArray all = new JsonArray();
        String today = LocalDate.now().toString();
        for (JsonElement e : b.list("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (status.equals(s(c, "status")) && req.p("merchantID").equals(s(c, "merchantID"))
                    && s(c, "couponName").contains(req.p("couponName"))) {
                JsonObject row = c.deepCopy();
                row.addProperty("isAlreadyExpire", s(c, "endDate").compareTo(today) < 0 ? "1" : "0");
                all.add(row);
            }
        }
        if (all.size() == 0) {
            return Backend.obj("status", "3", "message", "暂无数据");
        }
        int page = toInt(req.p("page"));
        int per = req.p("perPage").isEmpty() ? 10 : toInt(req.p("perPage"));
        JsonArray data = new JsonArray();
        for (int i = page * per; i < Math.min(all.size(), (page + 1) * per); i++) {
            data.add(all.get(i));
        }
        return Backend.obj("status", "1", "data", data, "page", page, "hasNextPage", (page + 1) * per < all.size());
    }

    /** merAfterConsumeCoupon: gives `count` of a published template to each listed member. */
    private static Object send(Backend b, Backend.Req req) {
        JsonObject c = b.find("coupons", "couponID", req.p("couponTemplateID"));
        if (c == null || !"1".equals(s(c, "status")) || !req.p("merchantID").equals(s(c, "merchantID"))) {
            return fail("优惠券不可发放");
        }
        JsonArray members = req.json.getAsJsonArray("memberList");
        int count = Math.max(toInt(req.p("count")), 1);
        if (members == null || members.size() == 0) {
            return fail("请选择会员");
        }
        for (JsonElement e : members) {
            if (b.find("members", "memID", s(e.getAsJsonObject(), "memberID")) == null) {
                return fail("会员不存在");
            }
        }
        int sold = toInt(s(c, "alreadySoldCount"));
        if ("0".equals(s(c, "isLimitGiveoutCount")) && sold + members.size() * count > toInt(s(c, "limitCount"))) {
            return fail("优惠券剩余数量不足");
        }
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (JsonElement e : members) {
            JsonObject member = b.find("members", "memID", s(e.getAsJsonObject(), "memberID"));
            for (int i = 0; i < count; i++) {
                String id = b.nextId("memberCoupon");
                b.list("memberCoupons").add(Backend.obj("id", id, "memID", s(member, "memID"),
                        "merchantID", s(c, "merchantID"), "couponID", s(c, "couponID"), "templateID", s(c, "couponID"),
                        "couponCode", "C" + id, "couponName", s(c, "couponName"), "couponType", s(c, "couponType"),
                        "couponURL", s(c, "couponURL"), "couponOrigAmount", s(c, "couponOrigAmount"),
                        "couponCurrAmount", s(c, "couponCurrAmount"), "currAmount", s(c, "couponCurrAmount"),
                        "startDate", s(c, "startDate"), "endDate", s(c, "endDate"),
                        "couponStartDate", s(c, "startDate"), "couponEndDate", s(c, "endDate"),
                        "memPhone", s(member, "cellPhone"), "fetchType", "3", "status", "0", "time", now));
                sold++;
            }
        }
        c.addProperty("alreadySoldCount", String.valueOf(sold));
        c.addProperty("remainCount", remain(c));
        return Backend.obj("status", "1");
    }

    static JsonObject fail(String message) {
        return Backend.obj("status", "0", "message", message);
    }

    /** The field as text, "" when absent or null. */
    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static int toInt(String v) {
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
