/*
 * Endpoints of the backend stand-in for one area of the app (see Backend): statistics computed
 * from "consumptions", "members", "coupons" and "memberCoupons" (today, history, members by day or
 * month, coupon report), and push messages to members (kept in "pushMessages"). The member picker's
 * list (queryAllMember) is HomeApi's.
 */
package stub;

import static stub.CouponApi.fail;
import static stub.CouponApi.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

class StatsApi {
    static void register(Backend b) {
        b.on("/CubeCoreConsole/merchant/inforStatistic/inforByDay.do",
                req -> figures(b, req.p("merchantID"), LocalDate.now().toString(), "Today"));
        b.on("/CubeCoreConsole/historyData/queryHistoryData.do",
                req -> figures(b, req.p("merchantID"), "", "His"));
        b.on("/CubeCoreConsole/memberCount/getMemDateNumber.do", req -> {
            // members who joined on that day (yyyy-MM-dd) or in that month (yyyy-MM)
            if (!req.p("date").matches("\\d{4}-\\d{2}(-\\d{2})?")) {
                return fail("日期格式错误");
            }
            int n = 0;
            for (JsonElement e : b.list("members")) {
                JsonObject m = e.getAsJsonObject();
                if (req.p("merchantID").equals(s(m, "merchantID")) && s(m, "joinDate").startsWith(req.p("date"))) {
                    n++;
                }
            }
            return Backend.obj("status", "1", "number", String.valueOf(n));
        });
        b.on("/CubeCoreConsole/merchantCoupon/queryCouponSummary.do", req -> {
            // per published (or disabled) coupon: how many were sent, used and are still usable
            JsonArray data = new JsonArray();
            for (JsonElement e : b.list("coupons")) {
                JsonObject c = e.getAsJsonObject();
                if (!req.p("merchantID").equals(s(c, "merchantID")) || "0".equals(s(c, "status"))) {
                    continue;
                }
                int sent = 0, used = 0, usable = 0;
                for (JsonElement m : b.list("memberCoupons")) {
                    JsonObject mc = m.getAsJsonObject();
                    if (s(c, "couponID").equals(s(mc, "couponID"))) {
                        sent++;
                        used += "1".equals(s(mc, "status")) ? 1 : 0;
                        usable += "0".equals(s(mc, "status")) ? 1 : 0;
                    }
                }
                data.add(Backend.obj("couponID", s(c, "couponID"), "couponName", s(c, "couponName"),
                        "sendCount", String.valueOf(sent), "hasUseCount", String.valueOf(used),
                        "canUseCount", String.valueOf(usable)));
            }
            return Backend.obj("status", "1", "data", data);
        });
        b.on("/CubeCoreConsole/pushMessage/sendMessage.do", req -> {
            JsonArray members = req.json == null ? null : req.json.getAsJsonArray("memberList");
            if (req.p("title").trim().isEmpty() || req.p("message").trim().isEmpty()) {
                return fail("推送标题和内容不能为空");
            }
            if (members == null || members.size() == 0) {
                return fail("请选择会员");
            }
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            for (JsonElement e : members) {
                JsonObject m = b.find("members", "memID", s(e.getAsJsonObject(), "memberID"));
                if (m == null || !req.p("merchantID").equals(s(m, "merchantID"))) {
                    return fail("会员不存在");
                }
            }
            for (JsonElement e : members) {
                b.list("pushMessages").add(Backend.obj("id", b.nextId("pushMessage"), "merchantID", req.p("merchantID"),
                        "memID", s(e.getAsJsonObject(), "memberID"), "title", req.p("title"),
                        "message", req.p("message"), "deviceType", req.p("deviceType"), "time", now));
            }
            return Backend.obj("status", "1");
        });
    }

    /**
     * Today's (day = yyyy-MM-dd, suffix "Today") or all-time (day = "", suffix "His") figures of a
     * merchant, under the names StatisticInfo / HisStatusticInfo read.
     */
    private static JsonObject figures(Backend b, String merchantID, String day, String suffix) {
        double act = 0, pay = 0;
        int consumers = 0, used = 0;
        for (JsonElement e : b.list("consumptions")) {
            JsonObject c = e.getAsJsonObject();
            if (merchantID.equals(s(c, "merchantID")) && s(c, "time").startsWith(day)) {
                act += toDouble(s(c, "amount"));
                pay += toDouble(s(c, "payAmount"));
                consumers++;
                used += s(c, "couponID").isEmpty() ? 0 : 1;
            }
        }
        int members = 0;
        for (JsonElement e : b.list("members")) {
            JsonObject m = e.getAsJsonObject();
            if (merchantID.equals(s(m, "merchantID")) && s(m, "joinDate").startsWith(day)) {
                members++;
            }
        }
        int given = 0, usable = 0;
        double usableAmount = 0;
        for (JsonElement e : b.list("memberCoupons")) {
            JsonObject mc = e.getAsJsonObject();
            JsonObject c = b.find("coupons", "couponID", s(mc, "couponID"));
            String owner = s(mc, "merchantID").isEmpty() ? s(c, "merchantID") : s(mc, "merchantID");
            if (merchantID.equals(owner) && s(mc, "time").startsWith(day)) {
                given++;
                if ("0".equals(s(mc, "status"))) {
                    usable++;
                    usableAmount += toDouble(s(mc, "couponCurrAmount").isEmpty() ? s(c, "couponCurrAmount")
                            : s(mc, "couponCurrAmount"));
                }
            }
        }
        return Backend.obj("status", "1", "sumActAmount", String.format(Locale.ROOT, "%.2f", act),
                "sumPayAmount", String.format(Locale.ROOT, "%.2f", pay), "memCount", String.valueOf(members),
                "consumerCount", String.valueOf(consumers), "giveCount" + suffix, String.valueOf(given),
                "hasUse" + suffix, String.valueOf(used),
                "availableMerchantVoucher" + suffix + "Num", String.valueOf(usable),
                "availableMerchantVoucher" + suffix + "SumAmount", String.format(Locale.ROOT, "%.2f", usableAmount));
    }

    private static double toDouble(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
