/*
 * Endpoints of the backend stand-in for the mPOS terminal registry (CubeHRTAdminConsole
 * terminal/*.do) and the sales-slip upload (mpos/syncMpos.do).
 *
 * Store: "mposTerminals" [{mid, tid, sn, tpdu, batachNo, transFlowNo, invNum, agentId,
 * tmk, pik, mak (clear 32-hex keys), bandState}] and "mposSlips" (the uploaded slips). The POS
 * host's address handed out is 127.0.0.1 and the port in store "posHost".port (set where the
 * POS host stand-in starts). Keys go out as the reader takes them (standin.reader.ReaderDevice):
 * the master key in clear, the PIN and MAC keys 3DES-encrypted under it, each followed by its
 * 8-hex check value.
 */
package stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.reader.ReaderDevice;

class MposApi {
    static void register(Backend b) {
        String base = "/CubeHRTAdminConsole/terminal/";
        b.on(base + "getMposInfo.do", req -> {
            JsonObject t = bySn(b, req.p("mid"), req.p("posSN"));
            if (t == null) {
                return Backend.obj("status", "1", "message", "该设备没有对应的终端，请联系客服！");
            }
            if (t.get("sn").getAsString().isEmpty()) {
                t.addProperty("sn", req.p("posSN"));
            }
            JsonObject r = params(b, t, "invnum");
            r.addProperty("status", "0");
            r.addProperty("tid", s(t, "tid"));
            r.addProperty("agentId", s(t, "agentId"));
            byte[] tmk = ReaderDevice.hex(s(t, "tmk"));
            r.addProperty("masterKey", s(t, "tmk") + check(tmk));
            r.addProperty("pinKey", wrap(tmk, s(t, "pik")));
            r.addProperty("macKey", wrap(tmk, s(t, "mak")));
            return r;
        });
        b.on(base + "queryPosInfo.do", req -> {
            JsonObject t = byTid(b, req.p("mid"), req.p("tid"));
            if (t == null) {
                return Backend.obj("status", "0", "message", "没有该终端");
            }
            JsonObject r = params(b, t, "invNum");
            r.addProperty("status", "1");
            return r;
        });
        b.on(base + "queryTid.do", req -> {
            JsonObject t = bySn(b, req.p("mid"), req.p("terminateSn"));
            if (t == null || s(t, "sn").isEmpty()) {
                return Backend.obj("status", "0", "message", "没有查询到对应的tid");
            }
            return Backend.obj("status", "1", "tid", s(t, "tid"));
        });
        b.on(base + "getReturnParam.do", req -> {
            JsonObject t = bySn(b, req.p("mid"), req.p("terminateSn"));
            if (t == null || s(t, "sn").isEmpty()) {
                return Backend.obj("status", "0", "message", "没有该终端");
            }
            t.addProperty("bandState", req.p("status"));
            return Backend.obj("status", "1");
        });
        b.on(base + "updateTerminal.do", req -> {
            JsonObject t = byTid(b, req.p("mid"), req.p("tid"));
            if (t == null) {
                return Backend.obj("status", "0", "message", "没有该终端");
            }
            t.addProperty("batachNo", req.p("batachNo"));
            t.addProperty("transFlowNo", req.p("transFlowNo"));
            t.addProperty("invNum", req.p("invNum"));
            return Backend.obj("status", "1");
        });
        b.on("/CubeCoreConsole/mpos/syncMpos.do", req -> {
            if (req.p("tid").isEmpty() || !req.files.containsKey("image")) {
                return Backend.obj("status", "0", "message", "参数错误");
            }
            JsonObject slip = new JsonObject();
            for (String k : new String[] {"amount", "authCode", "batchNo", "cardNum", "cardType", "expireDate",
                    "merName", "mid", "refNo", "tid", "traceNo", "txnDate", "txnType"}) {
                slip.addProperty(k, req.p(k));
            }
            slip.addProperty("imageSize", req.files.get("image").length);
            slip.addProperty("slipID", b.nextId("mposSlip"));
            b.list("mposSlips").add(slip);
            return Backend.obj("status", "1");
        });
        registerTransactions(b);
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** The merchant's terminal of this reader (posSN "M35-12345678" or "12345678"), else its free one. */
    private static JsonObject bySn(Backend b, String mid, String sn) {
        JsonObject free = null;
        for (com.google.gson.JsonElement e : b.list("mposTerminals")) {
            JsonObject t = e.getAsJsonObject();
            if (!s(t, "mid").equals(mid) || sn.isEmpty()) {
                continue;
            }
            String tsn = s(t, "sn");
            if (tsn.equals(sn) || sn.endsWith("-" + tsn) || tsn.endsWith("-" + sn)) {
                return t;
            }
            if (tsn.isEmpty() && free == null) {
                free = t;
            }
        }
        return free;
    }

    private static JsonObject byTid(Backend b, String mid, String tid) {
        for (com.google.gson.JsonElement e : b.list("mposTerminals")) {
            JsonObject t = e.getAsJsonObject();
            if (s(t, "mid").equals(mid) && s(t, "tid").equals(tid)) {
                return t;
            }
        }
        return null;
    }

    /** ip/port of the POS host stand-in, tpdu and the counters. */
    private static JsonObject params(Backend b, JsonObject t, String invKey) {
        JsonObject host = b.store.has("posHost") ? b.store.getAsJsonObject("posHost") : new JsonObject();
        return Backend.obj("ip", "127.0.0.1", "port", host.has("port") ? host.get("port").getAsString() : "0",
                "tpdu", s(t, "tpdu"), "batachNo", s(t, "batachNo"), "transFlowNo", s(t, "transFlowNo"),
                invKey, s(t, "invNum"));
    }

    private static String check(byte[] key) {
        return ReaderDevice.hex(ReaderDevice.kcv(key)).substring(0, 8);
    }

    private static String wrap(byte[] tmk, String clearHex) {
        byte[] clear = ReaderDevice.hex(clearHex);
        return ReaderDevice.hex(ReaderDevice.des3(true, tmk, clear)) + check(clear);
    }

    // ---- mPOS transactions (issue 10) --------------------------------------------------------
    // The member sale's consume call (merConsumeMem.do), the value-card recharge (recharge.do) and
    // the coupon payment (singleConsumerCoupon.do) are the paths of the home, value-card and coupon
    // areas and are served there; the refund after a void is served here.

    static void registerTransactions(Backend b) {
        // Refund after a voided member sale: finds the consumption by the transCode (consumeID) that
        // merConsumeMem.do issued, marks it refunded and takes its points back from the member.
        b.on("/CubeCoreConsole/refundManager/merCallRefund.do", req -> {
            JsonObject consumption = b.find("consumptions", "consumeID", req.p("transCode"));
            if (consumption == null || !req.p("memberID").equals(consumption.get("memID").getAsString())) {
                return Backend.obj("status", "0", "message", "没有找到原消费");
            }
            if (consumption.has("refunded") && consumption.get("refunded").getAsBoolean()) {
                return Backend.obj("status", "0", "message", "已退款");
            }
            consumption.addProperty("refunded", true);
            JsonObject member = b.find("members", "memID", req.p("memberID"));
            if (member != null && consumption.has("point")) {
                BigDecimal left = new BigDecimal(member.get("point").getAsString())
                        .subtract(new BigDecimal(consumption.get("point").getAsString()));
                member.addProperty("point", left.max(BigDecimal.ZERO).toPlainString());
            }
            return Backend.obj("status", "1", "message", "退款成功");
        });
    }
}
