/*
 * Endpoints of the backend stand-in for the home tab (see Backend): notices, member queries and
 * records, consumption (checkout), the coupons a member holds and the coupons the merchant gives,
 * comments, and the coupons waiting for payment.
 *
 * State (seed.json): members {memID, merchantID, userName, cellPhone, code, point, historyPoint,
 * joinDate, level}, consumptions {consumeID, merchantID, memID, amount, payAmount, point, couponID,
 * time}, pointRecords {id, memID, merchantID, type, point, time}, coupons (templates: couponID,
 * merchantID, couponName, status "1" published, couponCurrAmount, couponOrigAmount, startDate,
 * endDate, couponURL), memberCoupons {id, memID, couponID, couponCode, status "0" held, "1" used,
 * "2" to be paid}, comments {commentID, merchantID, memID, userName, content, time, replies
 * [{replyID, content, time}]}, notices {merchantID, imgUrl, urlOrder}; memberCards (balance of
 * cardType "0" is the member's stored value).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

class HomeApi {
    private static final String CORE = "/CubeCoreConsole";

    static void register(Backend b) {
        // Home notice carousel: imgList for getNotice, url for updateNotice.
        b.on(CORE + "/MerchantNotice/queryNotice.do", req -> {
            List<JsonObject> notices = where(b, "notices", o -> s(o, "merchantID").equals(req.p("merchanId")));
            notices.sort(Comparator.comparingInt(o -> Integer.parseInt(s(o, "urlOrder").isEmpty() ? "0" : s(o, "urlOrder"))));
            JsonArray imgList = new JsonArray();
            JsonArray url = new JsonArray();
            for (JsonObject n : notices) {
                imgList.add(Backend.obj("imgUrl", s(n, "imgUrl"), "urlOrder", s(n, "urlOrder")));
                url.add(s(n, "imgUrl"));
            }
            return Backend.obj("status", "1", "imgList", imgList, "url", url);
        });

        // Member search: last 4 phone digits or the 6-digit member code, paged from page 0.
        b.on(CORE + "/merchant/membermanage/querymember.do", req -> {
            String code = req.p("code");
            List<JsonObject> found = members(b, req.p("merchantID"), m -> code.length() == 4
                    ? s(m, "cellPhone").endsWith(code) : code.length() == 6 && s(m, "code").equals(code));
            if (found.isEmpty()) {
                return Backend.obj("status", "3", "message", "没有找到会员");
            }
            return page(found, req, "memberList", o -> memberRow(o));
        });
        b.on(CORE + "/merchant/membermanage/queryAllMember.do", req ->
                page(members(b, req.p("merchantID"), m -> true), req, "memberList", o -> memberRow(o)));
        b.on(CORE + "/merchant/membermanage/queryTodayMember.do", req ->
                page(members(b, req.p("merchantID"), m -> s(m, "joinDate").equals(today())), req, "memberList",
                        o -> memberRow(o)));
        // Recent members: those who consumed, the latest first.
        b.on(CORE + "/merchant/membermanage/queryRecentlyMember.do", req -> {
            List<JsonObject> consumptions = consumptions(b, req.p("merchantID"), c -> true);
            JsonArray list = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject c : consumptions) {
                JsonObject m = b.find("members", "memID", s(c, "memID"));
                if (m != null && !seen.contains(s(m, "memID"))) {
                    seen.add(s(m, "memID"));
                    list.add(memberRow(m));
                }
            }
            return Backend.obj("status", "1", "memberList", list, "page", 0, "hasNextPage", false);
        });
        b.on(CORE + "/merchant/membermanage/querymembertodayandallcount.do", req -> Backend.obj("status", "1",
                "todayCount", members(b, req.p("merchantID"), m -> s(m, "joinDate").equals(today())).size(),
                "allCount", members(b, req.p("merchantID"), m -> true).size()));

        // Member record: detail, consumption list, points list.
        b.on(CORE + "/merchant/membermanage/querymemberinfo.do", req -> {
            JsonObject m = member(b, req.p("merchantID"), req.p("memberID"));
            if (m == null) {
                return Backend.obj("status", "0", "message", "会员不存在");
            }
            List<JsonObject> held = where(b, "memberCoupons", c -> s(c, "memID").equals(s(m, "memID")));
            long used = held.stream().filter(c -> s(c, "status").equals("1")).count();
            return Backend.obj("status", "1", "userName", s(m, "userName"), "cellPhone", s(m, "cellPhone"),
                    "joinDate", s(m, "joinDate"), "level", level(m), "point", s(m, "point"),
                    "historyPoint", historyPoint(m), "sumMoney", sumMoney(b, m), "couponSum", held.size(),
                    "couponUseNum", used, "photo", s(m, "photo"));
        });
        b.on(CORE + "/merchant/membermanage/memberConsumeList.do", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : consumptions(b, req.p("merchantID"), c -> s(c, "memID").equals(req.p("memberID")))) {
                JsonObject merchant = b.find("merchants", "merchantID", s(c, "merchantID"));
                list.add(Backend.obj("consumeID", s(c, "consumeID"), "merchantName",
                        merchant == null ? "" : s(merchant, "merchantName"), "amount", s(c, "amount"),
                        "payAmount", s(c, "payAmount"), "point", s(c, "point"), "time", s(c, "time")));
            }
            return Backend.obj("status", "1", "consumeList", list);
        });
        b.on(CORE + "/merchant/membermanage/memberPointList.do", req -> {
            List<JsonObject> records = where(b, "pointRecords", r -> s(r, "memID").equals(req.p("memberID"))
                    && (s(r, "merchantID").isEmpty() || s(r, "merchantID").equals(req.p("merchantID"))));
            records.sort(Comparator.comparing((JsonObject r) -> s(r, "time")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject r : records) {
                list.add(Backend.obj("type", s(r, "type"), "point", s(r, "point"), "time", s(r, "time")));
            }
            return Backend.obj("status", "1", "pointList", list);
        });

        // Consumption hub: member by code, recent, today's and all consumption.
        b.on(CORE + "/MemberConsume/querymember.do", req -> {
            String code = req.p("code");
            List<JsonObject> found = members(b, req.p("merchantID"),
                    m -> s(m, "code").equals(code) || s(m, "cellPhone").equals(code));
            if (found.isEmpty()) {
                return Backend.obj("status", "3", "message", "没有找到会员");
            }
            JsonObject m = found.get(0);
            return Backend.obj("status", "1", "memID", s(m, "memID"), "userName", s(m, "userName"),
                    "cellPhone", s(m, "cellPhone"));
        });
        b.on(CORE + "/MemberConsume/queryRecentlyConsume.do", req -> {
            List<JsonObject> list = consumptions(b, req.p("merchantID"), c -> true);
            return Backend.obj("status", "1", "memberList", consumeRows(b, list.subList(0, Math.min(10, list.size()))));
        });
        b.on(CORE + "/MemberConsume/queryTodayConsume.do", req -> Backend.obj("status", "1", "memberList",
                consumeRows(b, consumptions(b, req.p("merchantID"), c -> s(c, "time").startsWith(today())))));
        b.on(CORE + "/MemberConsume/queryconsume.do", req -> {
            List<JsonObject> list = consumptions(b, req.p("merchantID"), c -> s(c, "time").startsWith(today()));
            return Backend.obj("status", "1", "count", list.size(), "sumAmount", money(sum(list, "payAmount")));
        });
        // Every member's total, the largest first.
        b.on(CORE + "/MemberConsume/querySumConsume.do", req -> {
            List<JsonObject> all = consumptions(b, req.p("merchantID"), c -> true);
            JsonArray rows = new JsonArray();
            List<JsonObject> totals = new ArrayList<>();
            for (JsonObject m : members(b, req.p("merchantID"), m -> true)) {
                List<JsonObject> mine = new ArrayList<>();
                all.stream().filter(c -> s(c, "memID").equals(s(m, "memID"))).forEach(mine::add);
                if (!mine.isEmpty()) {
                    totals.add(Backend.obj("memID", s(m, "memID"), "userName", s(m, "userName"),
                            "cellPhone", s(m, "cellPhone"), "payAmount", money(sum(mine, "payAmount"))));
                }
            }
            totals.sort(Comparator.comparing((JsonObject o) -> new BigDecimal(s(o, "payAmount"))).reversed());
            totals.forEach(rows::add);
            return Backend.obj("status", "1", "memberList", rows, "count", all.size(),
                    "sumAmount", money(sum(all, "payAmount")));
        });

        // Checkout: the member, its unused coupons; then the consumption itself.
        b.on(CORE + "/MemConsume/queryMemCoupon.do", req -> {
            JsonObject m = member(b, req.p("merchantID"), req.p("memberID"));
            if (m == null) {
                return Backend.obj("status", "0", "message", "会员不存在", "couponList", new JsonArray());
            }
            JsonArray coupons = new JsonArray();
            for (JsonObject held : where(b, "memberCoupons", c -> s(c, "memID").equals(s(m, "memID"))
                    && s(c, "status").equals("0"))) {
                JsonObject t = template(b, held);
                if (t != null && s(t, "merchantID").equals(req.p("merchantID"))) {
                    coupons.add(Backend.obj("couponID", s(held, "id"), "couponCode", code(held),
                            "couponName", s(t, "couponName"), "currAmount", s(t, "couponCurrAmount"),
                            "startDate", s(t, "startDate"), "endDate", s(t, "endDate")));
                }
            }
            JsonObject reply = Backend.obj("status", "1", "alias", s(m, "userName"),
                    "historyPoint", historyPoint(m), "date", s(m, "joinDate"), "level", level(m),
                    "cellphone", s(m, "cellPhone"), "summoney", sumMoney(b, m), "payment", storedValue(b, m),
                    "point", s(m, "point").isEmpty() ? "0" : s(m, "point"), "couponList", coupons);
            return reply;
        });
        b.on(CORE + "/merchant/consumeManager/merConsumeMem.do", req -> {
            JsonObject m = member(b, req.p("merchantID"), req.p("memberID"));
            BigDecimal pay;
            try {
                pay = new BigDecimal(req.p("money"));
            } catch (NumberFormatException e) {
                return Backend.obj("status", "0", "message", "金额不正确");
            }
            if (m == null || pay.signum() < 0) {
                return Backend.obj("status", "0", "message", m == null ? "会员不存在" : "金额不正确");
            }
            BigDecimal amount = pay;
            String couponID = req.p("couponID");
            if (!couponID.isEmpty()) {
                JsonObject held = b.find("memberCoupons", "id", couponID);
                if (held == null || !s(held, "memID").equals(s(m, "memID")) || !s(held, "status").equals("0")) {
                    return Backend.obj("status", "0", "message", "优惠券不可用");
                }
                JsonObject t = template(b, held);
                amount = amount.add(new BigDecimal(t == null || s(t, "couponCurrAmount").isEmpty()
                        ? "0" : s(t, "couponCurrAmount")));
                held.addProperty("status", "1");
                held.addProperty("useTime", now());
            }
            int earned = points(b, req.p("merchantID"), pay);
            int point = Integer.parseInt(s(m, "point").isEmpty() ? "0" : s(m, "point")) + earned;
            m.addProperty("historyPoint", String.valueOf(Integer.parseInt(historyPoint(m)) + earned));
            m.addProperty("point", String.valueOf(point));
            String time = now();
            b.list("consumptions").add(Backend.obj("consumeID", b.nextId("consumption"),
                    "merchantID", req.p("merchantID"), "memID", s(m, "memID"), "amount", money(amount),
                    "payAmount", money(pay), "point", String.valueOf(earned), "couponID", couponID,
                    "payType", req.p("payType"), "time", time));
            if (earned > 0) {
                b.list("pointRecords").add(Backend.obj("id", b.nextId("pointRecord"), "memID", s(m, "memID"),
                        "merchantID", req.p("merchantID"), "type", "消费", "point", String.valueOf(earned),
                        "time", time));
            }
            return Backend.obj("status", "1");
        });

        // Coupons the merchant can give (published templates), and giving one to a member.
        b.on(CORE + "/merchant/coupon/queryMerSendCoupon.do", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject t : where(b, "coupons", t -> s(t, "merchantID").equals(req.p("merchantID"))
                    && s(t, "status").equals("1"))) {
                list.add(Backend.obj("couponID", s(t, "couponID"), "couponName", s(t, "couponName"),
                        "couponCode", s(t, "couponID"), "amount", s(t, "couponCurrAmount")));
            }
            return Backend.obj("status", "1", "couponList", list);
        });
        b.on(CORE + "/Coupon/sendCouponToMember.do", req -> {
            JsonObject m = member(b, req.p("merchantID"), req.p("memberID"));
            JsonObject t = b.find("coupons", "couponID", req.p("couponID"));
            if (m == null || t == null || !s(t, "status").equals("1")
                    || !s(t, "merchantID").equals(req.p("merchantID"))) {
                return Backend.obj("status", "0", "message", "赠送失败");
            }
            String id = b.nextId("memberCoupon");
            b.list("memberCoupons").add(Backend.obj("id", id, "memID", s(m, "memID"), "couponID", s(t, "couponID"),
                    "couponCode", "C" + id, "status", "0", "fetchType", "1", "time", now()));
            return Backend.obj("status", "1");
        });

        // Coupons waiting for payment ("2") or consumption ("0"), and consuming one.
        b.on(CORE + "/merchant/waitPay/queryMemNoPayCoupon.do", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject held : where(b, "memberCoupons", c -> s(c, "status").equals("0") || s(c, "status").equals("2"))) {
                JsonObject t = template(b, held);
                JsonObject m = b.find("members", "memID", s(held, "memID"));
                if (t != null && m != null && s(t, "merchantID").equals(req.p("merchantID"))) {
                    list.add(Backend.obj("couponID", s(held, "id"), "couponURL", s(t, "couponURL"),
                            "couponName", s(t, "couponName"), "memPhone", s(m, "cellPhone"),
                            "couponCode", code(held), "couponStartDate", s(t, "startDate"),
                            "couponEndDate", s(t, "endDate"), "couponOrigAmount", s(t, "couponOrigAmount"),
                            "couponCurrAmount", s(t, "couponCurrAmount"), "couponStatus", s(held, "status"),
                            "memberID", s(m, "memID"), "fetchType", s(held, "fetchType"), "templateID", s(t, "couponID")));
                }
            }
            return Backend.obj("status", "1", "couponList", list);
        });
        b.on(CORE + "/merchant/merMemConsumer/singleConsumerCoupon.do", req -> {
            JsonObject held = b.find("memberCoupons", "id", req.p("couponID"));
            if (held == null || !(s(held, "status").equals("0") || s(held, "status").equals("2"))) {
                return Backend.obj("status", "0", "message", "优惠券不可用");
            }
            held.addProperty("status", "1");
            held.addProperty("useTime", now());
            return Backend.obj("status", "1");
        });

        // Comments with the merchant's replies.
        b.on(CORE + "/merchant/membercomment/queryComment.do", req -> {
            List<JsonObject> comments = where(b, "comments", c -> s(c, "merchantID").equals(req.p("merchantID")));
            comments.sort(Comparator.comparing((JsonObject c) -> s(c, "time")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject c : comments) {
                list.add(Backend.obj("commentID", s(c, "commentID"), "userName", s(c, "userName"),
                        "content", s(c, "content"), "time", s(c, "time"),
                        "replyList", c.has("replies") ? c.getAsJsonArray("replies") : new JsonArray()));
            }
            return Backend.obj("status", "1", "commentList", list, "page", 0, "hasNextPage", false);
        });
        b.on(CORE + "/merchant/membercomment/addReply.do", req -> {
            JsonObject c = b.find("comments", "commentID", req.p("commentID"));
            if (c == null || req.p("content").trim().isEmpty()) {
                return Backend.obj("status", "0", "message", "回复失败");
            }
            if (!c.has("replies")) {
                c.add("replies", new JsonArray());
            }
            c.getAsJsonArray("replies").add(Backend.obj("replyID", b.nextId("reply"),
                    "content", req.p("content"), "time", now()));
            return Backend.obj("status", "1");
        });
        b.on(CORE + "/merchant/membercomment/deleteComment.do", req -> {
            JsonObject c = b.find("comments", "commentID", req.p("commentID"));
            return Backend.obj("status", c != null && b.list("comments").remove(c) ? "1" : "0");
        });
        b.on(CORE + "/merchant/membercomment/deleteReply.do", req -> {
            for (JsonElement e : b.list("comments")) {
                JsonArray replies = e.getAsJsonObject().getAsJsonArray("replies");
                for (int i = 0; replies != null && i < replies.size(); i++) {
                    if (s(replies.get(i).getAsJsonObject(), "replyID").equals(req.p("replyID"))) {
                        replies.remove(i);
                        return Backend.obj("status", "1");
                    }
                }
            }
            return Backend.obj("status", "0");
        });
        b.on(CORE + "/merchant/membercomment/queryTodayAndAllCommentCount.do", req -> {
            List<JsonObject> comments = where(b, "comments", c -> s(c, "merchantID").equals(req.p("merchantID")));
            long todayCount = comments.stream().filter(c -> s(c, "time").startsWith(today())).count();
            return Backend.obj("status", "1", "todayCount", todayCount, "allCount", comments.size());
        });
    }

    // ---------------------------------------------------------------- state helpers

    static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static List<JsonObject> where(Backend b, String list, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.list(list)) {
            if (test.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    static List<JsonObject> members(Backend b, String merchantID, Predicate<JsonObject> test) {
        return where(b, "members", m -> s(m, "merchantID").equals(merchantID) && test.test(m));
    }

    static JsonObject member(Backend b, String merchantID, String memID) {
        List<JsonObject> found = members(b, merchantID, m -> s(m, "memID").equals(memID));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The merchant's consumptions, the latest first. */
    static List<JsonObject> consumptions(Backend b, String merchantID, Predicate<JsonObject> test) {
        List<JsonObject> list = where(b, "consumptions", c -> s(c, "merchantID").equals(merchantID) && test.test(c));
        list.sort(Comparator.comparing((JsonObject c) -> s(c, "time")).reversed());
        return list;
    }

    static JsonObject memberRow(JsonObject m) {
        return Backend.obj("memID", s(m, "memID"), "userName", s(m, "userName"), "cellPhone", s(m, "cellPhone"),
                "point", s(m, "point"), "code", s(m, "code"));
    }

    static JsonArray consumeRows(Backend b, List<JsonObject> consumptions) {
        JsonArray rows = new JsonArray();
        for (JsonObject c : consumptions) {
            JsonObject m = b.find("members", "memID", s(c, "memID"));
            rows.add(Backend.obj("memID", s(c, "memID"), "userName", m == null ? "" : s(m, "userName"),
                    "cellPhone", m == null ? "" : s(m, "cellPhone"), "payAmount", s(c, "payAmount")));
        }
        return rows;
    }

    /** One page of rows (request fields page from 0 and rowsPerPage). */
    static JsonObject page(List<JsonObject> all, Backend.Req req, String key,
            java.util.function.Function<JsonObject, JsonObject> row) {
        int page = req.p("page").isEmpty() ? 0 : Integer.parseInt(req.p("page"));
        int rows = req.p("rowsPerPage").isEmpty() ? 10 : Integer.parseInt(req.p("rowsPerPage"));
        JsonArray list = new JsonArray();
        for (int i = page * rows; i < Math.min(all.size(), (page + 1) * rows); i++) {
            list.add(row.apply(all.get(i)));
        }
        return Backend.obj("status", "1", key, list, "page", page, "hasNextPage", (page + 1) * rows < all.size());
    }

    static BigDecimal sum(List<JsonObject> list, String key) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject o : list) {
            total = total.add(new BigDecimal(s(o, key).isEmpty() ? "0" : s(o, key)));
        }
        return total;
    }

    static String sumMoney(Backend b, JsonObject m) {
        return money(sum(where(b, "consumptions", c -> s(c, "memID").equals(s(m, "memID"))), "amount"));
    }

    /** The member's stored value: the balances of its money cards (cardType "0"). */
    static String storedValue(Backend b, JsonObject m) {
        return money(sum(where(b, "memberCards", c -> s(c, "memberID").equals(s(m, "memID"))
                && s(c, "cardType").equals("0")), "balance"));
    }

    static String historyPoint(JsonObject m) {
        String h = s(m, "historyPoint");
        return h.isEmpty() ? (s(m, "point").isEmpty() ? "0" : s(m, "point")) : h;
    }

    static String level(JsonObject m) {
        return s(m, "level").isEmpty() ? "普通会员" : s(m, "level");
    }

    static JsonObject template(Backend b, JsonObject held) {
        return b.find("coupons", "couponID", s(held, "couponID"));
    }

    static String code(JsonObject held) {
        return s(held, "couponCode").isEmpty() ? "C" + s(held, "id") : s(held, "couponCode");
    }

    /**
     * Points for a payment: the merchant's enabled "per amount" rule (pointRules arithType "2":
     * point points per pointPara) when there is one, else one point per whole unit paid.
     */
    static int points(Backend b, String merchantID, BigDecimal pay) {
        if (b.store.has("pointRules")) {
            for (JsonObject r : where(b, "pointRules", r -> s(r, "arithType").equals("2") && s(r, "enabled").equals("1")
                    && (s(r, "merId").equals(merchantID) || s(r, "merchantID").equals(merchantID)))) {
                BigDecimal per = new BigDecimal(s(r, "pointPara"));
                if (per.signum() > 0) {
                    return pay.divide(per, 0, RoundingMode.DOWN).intValue() * Integer.parseInt(s(r, "point"));
                }
            }
        }
        return pay.setScale(0, RoundingMode.DOWN).intValue();
    }
}
