/*
 * Endpoints of the backend stand-in for the reconciliation server (com.talmevan, base
 * R.string.service_address + the path strings). Login (loginName = the merchant's MID) opens a
 * session cookie; every other path answers for the session's merchant only, and without a session
 * replies {"success":false,"msg":"未登录","obj":[]}. State in the store: reconMerchants,
 * reconTrades (one merchant's trades and settlements plus the other merchants' trades that the
 * rankings compare), reconNotices, reconSessions. Seed days are "days ago"; register() turns them
 * into dates (TXNDAY, SETTLEDAY, msgSendTime) so that the data stay current on any day.
 * Replies: {"success":true,"msg":"","total":N,"obj":[...]} with the beans' field names.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

class ReconApi {
    private static final String BASE = "/settle/app/";

    static void register(Backend b) {
        materialize(b);

        b.on(BASE + "login.do", req -> {
            JsonObject m = b.find("reconMerchants", "MID", req.p("loginName"));
            if (m == null) {
                return Backend.obj("success", false, "msg", "商户不存在", "obj", "");
            }
            String sid = UUID.randomUUID().toString();
            b.list("reconSessions").add(Backend.obj("sid", sid, "MID", m.get("MID").getAsString()));
            req.setCookie = "RECONSESSION=" + sid + "; Path=/";
            return Backend.obj("success", true, "msg", "登录成功", "obj", m.get("RNAME").getAsString());
        });

        b.on(BASE + "accountCheck.do", req -> withMerchant(b, req, mid -> {
            JsonObject m = b.find("reconMerchants", "MID", mid);
            double pending = 0, settledToday = 0;
            for (JsonObject t : trades(b, mid)) {
                if (s(t, "SETTLEDAY").isEmpty()) {
                    pending += amount(t);
                } else if (s(t, "SETTLEDAY").equals(day(0))) {
                    settledToday += amount(t);
                }
            }
            JsonArray obj = new JsonArray();
            obj.add(Backend.obj("RNAME", s(m, "RNAME"), "STATUS", s(m, "STATUS"),
                    "NOMNAMTALL", round(pending), "MNAMTALL", round(settledToday)));
            return ok(obj, 1);
        }));

        b.on(BASE + "dynamicDay.do", req -> withMerchant(b, req, mid -> chart(b, mid, 7, false)));
        b.on(BASE + "dynamicMonth.do", req -> withMerchant(b, req, mid -> chart(b, mid, 30, false)));
        b.on(BASE + "dynamicYear.do", req -> withMerchant(b, req, mid -> chart(b, mid, 12, true)));

        b.on(BASE + "realTimeCount.do", req -> withMerchant(b, req, mid -> {
            JsonObject r = ok(new JsonArray(), 0);
            r.addProperty("obj", String.valueOf(today(b, mid).size()));
            return r;
        }));

        b.on(BASE + "realTime.do", req -> withMerchant(b, req, mid -> {
            List<JsonObject> rows = today(b, mid);
            rows.sort(Comparator.comparing((JsonObject t) -> s(t, "TXNDATE")).reversed());
            return page(req, rows, t -> pick(t, "PKID", "MID", "TID", "CARDPAN", "TXNAMOUNT", "TXNDAY",
                    "TXNDATE", "TXNTTPE", "AUTHCODE", "STAN", "RRN", "ReapCode", "PROCCODE"));
        }));

        b.on(BASE + "history.do", req -> withMerchant(b, req, mid -> {
            Date from = parseDay(req.p("startDay"));
            Date to = parseDay(req.p("endDay"));
            String amount = req.p("txnAmount").trim();
            List<JsonObject> rows = new ArrayList<>();
            double sum = 0;
            for (JsonObject t : trades(b, mid)) {
                Date d = parseDay(s(t, "TXNDAY"));
                if (from == null || to == null || d.before(from) || d.after(to)) {
                    continue;
                }
                if (!amount.isEmpty() && Math.abs(amount(t) - Double.parseDouble(amount)) > 0.001) {
                    continue;
                }
                rows.add(t);
                sum += amount(t);
            }
            rows.sort(Comparator.comparing((JsonObject t) -> s(t, "TXNDAY") + s(t, "TXNDATE")).reversed());
            JsonObject r = page(req, rows, t -> pick(t, "CARDPAN", "STAN", "TID", "TXNDAY", "TXNAMOUNT",
                    "PKID", "IFUPLOAD", "MINFO1"));
            r.addProperty("COUNTTXNAMOUNT", round(sum));
            return r;
        }));

        b.on(BASE + "receiptsUpload.do", req -> withMerchant(b, req, mid -> {
            JsonObject t = b.find("reconTrades", "PKID", req.p("PKID"));
            if (t == null || !s(t, "MID").equals(mid) || req.files.isEmpty()) {
                return Backend.obj("success", false, "msg", t == null || !s(t, "MID").equals(mid)
                        ? "交易不存在" : "没有图片");
            }
            byte[] image = req.files.values().iterator().next();
            t.addProperty("IFUPLOAD", "1");
            t.addProperty("MINFO1", "receipt_" + s(t, "PKID") + ".jpg");
            t.addProperty("receiptBytes", image.length);
            return Backend.obj("success", true, "msg", "上传成功");
        }));

        b.on(BASE + "notice.do", req -> withMerchant(b, req, mid -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : b.list("reconNotices")) {
                if (s(e.getAsJsonObject(), "MID").equals(mid)) {
                    rows.add(e.getAsJsonObject());
                }
            }
            rows.sort(Comparator.comparing((JsonObject n) -> s(n, "msgSendTime")).reversed());
            JsonArray obj = new JsonArray();
            for (JsonObject n : rows) {
                JsonObject o = n.deepCopy();
                o.remove("MID");
                o.remove("sendDaysAgo");
                o.remove("time");
                obj.add(o);
            }
            return ok(obj, rows.size());
        }));

        b.on(BASE + "towTwentys.do", req -> withMerchant(b, req, mid -> {
            List<JsonObject> rows = new ArrayList<>();
            for (Map.Entry<String, double[]> e : volumes(b).entrySet()) {
                if (e.getValue()[0] > 0) {
                    JsonObject m = b.find("reconMerchants", "MID", e.getKey());
                    rows.add(Backend.obj("RNAME", s(m, "RNAME"), "MID", e.getKey(),
                            "TXNAMOUNT", round(e.getValue()[0])));
                }
            }
            rows.sort(Comparator.comparing((JsonObject o) -> Double.parseDouble(s(o, "TXNAMOUNT"))).reversed());
            JsonArray obj = new JsonArray();
            rows.stream().limit(20).forEach(obj::add);
            return ok(obj, obj.size());
        }));

        b.on(BASE + "roseCallOption.do", req -> withMerchant(b, req, mid -> gains(b, req, true)));
        b.on(BASE + "declineCallOption.do", req -> withMerchant(b, req, mid -> gains(b, req, false)));
    }

    /** Turns the seed's "days ago" into dates. */
    private static void materialize(Backend b) {
        for (JsonElement e : b.list("reconTrades")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("daysAgo")) {
                t.addProperty("TXNDAY", day(t.get("daysAgo").getAsInt()));
                int settle = t.get("settleDaysAgo").getAsInt();
                t.addProperty("SETTLEDAY", settle < 0 ? "" : day(settle));
                t.remove("daysAgo");
                t.remove("settleDaysAgo");
            }
        }
        for (JsonElement e : b.list("reconNotices")) {
            JsonObject n = e.getAsJsonObject();
            if (n.has("sendDaysAgo")) {
                String date = day(n.get("sendDaysAgo").getAsInt());
                n.addProperty("msgSendDate", date);
                n.addProperty("msgSendTime", date + " " + s(n, "time"));
                n.addProperty("msgGetTime", date + " " + s(n, "time"));
            }
        }
    }

    private interface MerchantHandler {
        Object handle(String mid) throws Exception;
    }

    /** Runs the handler for the session's merchant, or answers "not logged in". */
    private static Object withMerchant(Backend b, Backend.Req req, MerchantHandler h) throws Exception {
        for (String part : req.cookie().split(";")) {
            String c = part.trim();
            if (c.startsWith("RECONSESSION=")) {
                JsonObject session = b.find("reconSessions", "sid", c.substring("RECONSESSION=".length()));
                if (session != null) {
                    return h.handle(s(session, "MID"));
                }
            }
        }
        return Backend.obj("success", false, "msg", "未登录", "total", 0, "obj", new JsonArray());
    }

    /** The merchant's points: days (newest first, one per day) or months (yyyy-MM). */
    private static JsonObject chart(Backend b, String mid, int points, boolean months) {
        Map<String, Double> sums = new LinkedHashMap<>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat(months ? "yyyy-MM" : "yyyy-MM-dd", Locale.US);
        for (int i = 0; i < points; i++) {
            sums.put(f.format(cal.getTime()), 0.0);
            cal.add(months ? Calendar.MONTH : Calendar.DATE, -1);
        }
        for (JsonObject t : trades(b, mid)) {
            String key = months ? s(t, "TXNDAY").substring(0, 7) : s(t, "TXNDAY");
            if (sums.containsKey(key)) {
                sums.put(key, sums.get(key) + amount(t));
            }
        }
        JsonArray obj = new JsonArray();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            obj.add(Backend.obj("TXNDAY", e.getKey(), "TXNAMOUNTALL", round(e.getValue())));
        }
        JsonObject r = ok(obj, obj.size());
        r.addProperty("numberUnits", "元");
        r.addProperty("beiShu", 1);
        return r;
    }

    /** Today's and yesterday's volume per merchant: MID -> {today, yesterday}. */
    private static Map<String, double[]> volumes(Backend b) {
        Map<String, double[]> v = new LinkedHashMap<>();
        for (JsonElement e : b.list("reconMerchants")) {
            v.put(s(e.getAsJsonObject(), "MID"), new double[2]);
        }
        for (JsonElement e : b.list("reconTrades")) {
            JsonObject t = e.getAsJsonObject();
            double[] d = v.get(s(t, "MID"));
            if (d != null && s(t, "TXNDAY").equals(day(0))) {
                d[0] += amount(t);
            } else if (d != null && s(t, "TXNDAY").equals(day(1))) {
                d[1] += amount(t);
            }
        }
        return v;
    }

    /** Every merchant with trades today or yesterday, by gain: rising (highest first) or falling. */
    private static JsonObject gains(Backend b, Backend.Req req, boolean rising) {
        List<JsonObject> rows = new ArrayList<>();
        Map<JsonObject, Double> gain = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : volumes(b).entrySet()) {
            double today = e.getValue()[0], yesterday = e.getValue()[1];
            if (today == 0 && yesterday == 0) {
                continue;
            }
            double g = yesterday == 0 ? 100 : (today - yesterday) * 100 / yesterday;
            JsonObject row = Backend.obj("MER_NAME", s(b.find("reconMerchants", "MID", e.getKey()), "RNAME"),
                    "TODAYTRAING", round(today), "YESTERDAYTRADING", round(yesterday),
                    "GAINS", String.format(Locale.US, "%.2f%%", g));
            gain.put(row, g);
            rows.add(row);
        }
        Comparator<JsonObject> byGain = Comparator.comparing(gain::get);
        rows.sort(rising ? byGain.reversed() : byGain);
        return page(req, rows, r -> r);
    }

    private static JsonObject page(Backend.Req req, List<JsonObject> rows, Function<JsonObject, JsonObject> view) {
        int page = req.p("page").isEmpty() ? 1 : Integer.parseInt(req.p("page"));
        int size = req.p("rows").isEmpty() ? rows.size() : Integer.parseInt(req.p("rows"));
        JsonArray obj = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < rows.size() && i < page * size; i++) {
            obj.add(view.apply(rows.get(i)));
        }
        return ok(obj, rows.size());
    }

    private static JsonObject ok(JsonArray obj, int total) {
        return Backend.obj("success", true, "msg", "", "total", total, "obj", obj);
    }

    private static List<JsonObject> trades(Backend b, String mid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.list("reconTrades")) {
            if (s(e.getAsJsonObject(), "MID").equals(mid)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static List<JsonObject> today(Backend b, String mid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : trades(b, mid)) {
            if (s(t, "TXNDAY").equals(day(0))) {
                out.add(t);
            }
        }
        return out;
    }

    private static JsonObject pick(JsonObject t, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) {
            o.addProperty(f, s(t, f));
        }
        return o;
    }

    private static String s(JsonObject o, String field) {
        return o == null || !o.has(field) || o.get(field).isJsonNull() ? "" : o.get(field).getAsString();
    }

    private static double amount(JsonObject t) {
        return Double.parseDouble(s(t, "TXNAMOUNT"));
    }

    private static String round(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String day(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /** A day as the app sends it: yyyy-MM-dd or yyyy-M-d, maybe with spaces around; null if bad. */
    private static Date parseDay(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.US);
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
