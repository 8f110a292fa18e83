/*
 * Endpoints of the backend stand-in for one area of the app (see Backend): the repayment server
 * (SavingsCardsrePayment posts to its root: the request path is "" or "/"). A repayment moves the amount from the debit card
 * that was read ("posCards", the POS host's cards; its PIN block checked under the terminal's PIN
 * key, as the POS host does) to the credit card ("creditCards": {cardNo, holder, owed (cents)}) and
 * is recorded in "repayments". Every reply carries its message in "msg"; status "0" is done.
 */
package stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

class RepayApi {
    static void register(Backend b) {
        // the URL names no path: through the proxy the request's path is empty
        b.on("", req -> repay(b, req));
        b.on("/", req -> repay(b, req));
    }

    private static Object repay(Backend b, Backend.Req req) {
        if (!req.p("messageType").equals("creditCardRepayment")) {
            return Backend.obj("status", "1", "msg", "不支持的交易");
        }
        JsonObject credit = b.find("creditCards", "cardNo", req.p("creditCardNo"));
        if (credit == null) {
            return Backend.obj("status", "1", "msg", "信用卡号不存在");
        }
        JsonObject card = b.find("posCards", "pan", req.p("accountNo"));
        if (card == null) {
            return Backend.obj("status", "1", "msg", "付款卡无效");
        }
        long cents;
        try {
            cents = new BigDecimal(req.p("amount")).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            cents = 0;
        }
        if (cents <= 0) {
            return Backend.obj("status", "1", "msg", "还款金额无效");
        }
        JsonObject term = b.find("mposTerminals", "tid", req.p("tid"));
        if (term == null || !PosHost.pinOk(term, card, req.p("password"))) {
            return Backend.obj("status", "1", "msg", "密码错误");
        }
        long balance = card.get("balance").getAsLong();
        if (cents > balance) {
            return Backend.obj("status", "1", "msg", "余额不足");
        }
        card.addProperty("balance", balance - cents);
        credit.addProperty("owed", credit.get("owed").getAsLong() - cents);
        String amount = String.format("%.2f", cents / 100.0);
        b.list("repayments").add(Backend.obj("id", b.nextId("repayment"), "creditCardNo", req.p("creditCardNo"),
                "accountNo", req.p("accountNo"), "amount", amount, "mid", req.p("mid"), "tid", req.p("tid"),
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        String no = req.p("creditCardNo");
        return Backend.obj("status", "0", "msg", "还款成功：尾号" + no.substring(no.length() - 4) + "信用卡已还款" + amount + "元");
    }
}
