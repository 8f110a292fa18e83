/* Endpoints of the backend stand-in for one area of the app (see Backend). */
package stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

class MposApi {
    static void register(Backend b) {
        registerTransactions(b);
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
