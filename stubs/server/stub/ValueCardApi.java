/*
 * Endpoints of the backend stand-in for one area of the app (see Backend): value cards.
 * State in the store: valueCardTemplates {cardID, merchantID, cardName, cardType "0" money / "1" count,
 * cardImgUrl, cardCode, cardDescription, createDate, cardPublishtype "1" published, defaultAmt,
 * rules [{rechargeAmount, giftList [{giftAmount, cardName, cardType, cardImg, templateID}]}]};
 * memberCards {cardID, memberID, templateID, cardName, cardType, balance}; vcConsumeCodes
 * {memberID, code} (the SMS code last sent to the member); vcTrans {id, cardID, type "recharge" /
 * "gift" / "consume", amount, payType, time}.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Registers handlers on the Backend that read and change the value-card lists in its store in
 * place. Cards are created on demand by cardFor, and recharges, gifts, grants and spending all go
 * through add, which rewrites the balance and appends a vcTrans record. confirmConsumMultiCard
 * needs a prior callConsume: it matches the kept code, checks every item before debiting any, and
 * then removes the code. The code is kept in the store and only printed to standard output.
 */
class ValueCardApi {
    private static final String BASE = "/CubeCoreConsole/merchant";

    static void register(Backend b) {
        // Published templates of a merchant, paged; "3" when none match.
        b.on(BASE + "/published/queryValueCardList.do", req -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : b.list("valueCardTemplates")) {
                JsonObject t = e.getAsJsonObject();
                if (s(t, "merchantID").equals(req.p("merchantID"))
                        && (req.p("publishtype").isEmpty() || s(t, "cardPublishtype").equals(req.p("publishtype")))
                        && s(t, "cardName").contains(req.p("cardName"))) {
                    JsonObject row = t.deepCopy();
                    row.remove("rules");
                    row.addProperty("soldCount", String.valueOf(cardsOf(b, null, s(t, "cardID")).size()));
                    found.add(row);
                }
            }
            if (found.isEmpty()) {
                return Backend.obj("status", "3");
            }
            int page = req.p("page").isEmpty() ? 0 : Integer.parseInt(req.p("page"));
            int per = req.p("rowsPerPage").isEmpty() ? 10 : Integer.parseInt(req.p("rowsPerPage"));
            JsonArray rows = new JsonArray();
            for (int i = page * per; i < Math.min(found.size(), (page + 1) * per); i++) {
                rows.add(found.get(i));
            }
            return Backend.obj("status", "1", "publishedList", rows, "page", page,
                    "hasNextPage", (page + 1) * per < found.size());
        });

        // One template with its recharge rules, one row per gift.
        b.on(BASE + "/published/queryValueCardDetail.do", req -> {
            JsonObject t = b.find("valueCardTemplates", "cardID", req.p("templateID"));
            if (t == null) {
                return Backend.obj("status", "0", "message", "储值卡不存在");
            }
            JsonArray gifts = new JsonArray();
            for (JsonElement r : rules(t)) {
                for (JsonElement g : r.getAsJsonObject().getAsJsonArray("giftList")) {
                    JsonObject gift = g.getAsJsonObject();
                    gifts.add(Backend.obj("rechargeAmount", s(r.getAsJsonObject(), "rechargeAmount"),
                            "giftAmount", s(gift, "giftAmount"), "giftName", s(gift, "cardName"),
                            "giftCardType", s(gift, "cardType"), "giftCardImgURL", s(gift, "cardImg"),
                            "giftCardID", s(gift, "templateID")));
                }
            }
            return Backend.obj("status", "1", "cardType", s(t, "cardType"), "cardName", s(t, "cardName"),
                    "cardImgURL", s(t, "cardImgUrl"), "cardDescription", s(t, "cardDescription"),
                    "giftLists", gifts);
        });

        // Replaces a template's recharge rules; amounts must be distinct whole numbers.
        b.on(BASE + "/vcType/modifyCardRule.do", req -> {
            JsonObject t = b.find("valueCardTemplates", "cardID", req.p("templateID"));
            if (t == null || !s(t, "merchantID").equals(req.p("merchantID"))) {
                return Backend.obj("status", "0", "message", "储值卡不存在");
            }
            JsonArray ruleList = req.json.getAsJsonArray("ruleList");
            List<String> amounts = new ArrayList<>();
            for (JsonElement r : ruleList) {
                String amount = s(r.getAsJsonObject(), "rechargeAmount");
                if (!amount.matches("[1-9]\\d*") || amounts.contains(amount)) {
                    return Backend.obj("status", "0", "message", "充值金额有误或重复");
                }
                amounts.add(amount);
                for (JsonElement g : r.getAsJsonObject().getAsJsonArray("giftList")) {
                    if (b.find("valueCardTemplates", "cardID", s(g.getAsJsonObject(), "templateID")) == null) {
                        return Backend.obj("status", "0", "message", "赠送的储值卡不存在");
                    }
                }
            }
            t.add("rules", ruleList);
            return Backend.obj("status", "1", "message", "ok");
        });

        // A member's cards at this merchant, found by phone, paged; "0" means success here.
        b.on(BASE + "/queryVC/myValueCard.do", req -> {
            JsonObject m = member(b, "cellPhone", req.p("cellPhone"), req.p("merchantID"));
            if (m == null) {
                return Backend.obj("status", "2", "message", "会员不存在");
            }
            JsonArray rows = new JsonArray();
            for (JsonObject c : cardsOf(b, s(m, "memID"), null)) {
                JsonObject t = b.find("valueCardTemplates", "cardID", s(c, "templateID"));
                if (t != null && s(t, "merchantID").equals(req.p("merchantID"))) {
                    JsonObject row = c.deepCopy();
                    row.addProperty("cardCode", s(t, "cardCode"));
                    row.addProperty("cardImgURL", s(t, "cardImgUrl"));
                    row.addProperty("memberName", s(m, "userName"));
                    rows.add(row);
                }
            }
            int page = req.p("page").isEmpty() ? 0 : Integer.parseInt(req.p("page"));
            int per = req.p("rowsPerPage").isEmpty() ? 10 : Integer.parseInt(req.p("rowsPerPage"));
            JsonArray paged = new JsonArray();
            for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
                paged.add(rows.get(i));
            }
            return Backend.obj("status", "0", "cardList", paged, "page", page, "hasNextPage", (page + 1) * per < rows.size());
        });

        // Adds the recharge to the card; a rule whose amount equals it credits its gifts too.
        b.on(BASE + "/valuecard/recharge.do", req -> {
            JsonObject card = b.find("memberCards", "cardID", req.p("accountID"));
            BigDecimal amount = dec(req.p("balance"));
            if (card == null || amount == null || amount.signum() <= 0) {
                return Backend.obj("status", "0", "message", "充值失败");
            }
            add(b, card, amount, "recharge", req.p("rechargePayType"));
            JsonObject t = b.find("valueCardTemplates", "cardID", s(card, "templateID"));
            for (JsonElement r : t == null ? new JsonArray() : rules(t)) {
                if (dec(s(r.getAsJsonObject(), "rechargeAmount")).compareTo(amount) != 0) {
                    continue;
                }
                for (JsonElement g : r.getAsJsonObject().getAsJsonArray("giftList")) {
                    JsonObject gift = g.getAsJsonObject();
                    add(b, cardFor(b, s(card, "memberID"), s(gift, "templateID")), dec(s(gift, "giftAmount")),
                            "gift", "");
                }
            }
            return Backend.obj("status", "1", "message", "ok");
        });

        // Sends (here: keeps) a fresh SMS code for spending from the member's cards.
        b.on(BASE + "/consumeVC/callConsume.do", req -> {
            if (b.find("members", "memID", req.p("memberID")) == null) {
                return Backend.obj("status", "0", "message", "会员不存在");
            }
            String code = String.format("%06d", new Random().nextInt(1000000));
            JsonObject sent = b.find("vcConsumeCodes", "memberID", req.p("memberID"));
            if (sent == null) {
                sent = Backend.obj("memberID", req.p("memberID"));
                b.list("vcConsumeCodes").add(sent);
            }
            sent.addProperty("code", code);
            System.out.println("[stand-in] value-card SMS code for member " + req.p("memberID") + ": " + code);
            return Backend.obj("status", "1", "message", "验证码已发送");
        });

        // Spends from several cards at once: the code must match, each amount at most the balance.
        b.on(BASE + "/consumeVC/confirmConsumMultiCard.do", req -> {
            JsonObject sent = b.find("vcConsumeCodes", "memberID", req.p("memberID"));
            if (sent == null || req.p("code").isEmpty() || !s(sent, "code").equals(req.p("code"))) {
                return Backend.obj("status", "0", "message", "验证码错误");
            }
            JsonArray items = req.json.getAsJsonArray("valueCardArray");
            List<JsonObject> cards = new ArrayList<>();
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                JsonObject card = b.find("memberCards", "cardID", s(item, "accountID"));
                BigDecimal money = dec(s(item, "money"));
                if (card == null || !s(card, "memberID").equals(req.p("memberID")) || money == null
                        || money.signum() <= 0) {
                    return Backend.obj("status", "0", "message", "储值卡信息有误");
                }
                if (money.compareTo(dec(s(card, "balance"))) > 0) {
                    return Backend.obj("status", "0", "message", s(card, "cardName") + " 余额不足");
                }
                cards.add(card);
            }
            if (cards.isEmpty()) {
                return Backend.obj("status", "0", "message", "至少选择一张卡");
            }
            for (int i = 0; i < cards.size(); i++) {
                add(b, cards.get(i), dec(s(items.get(i).getAsJsonObject(), "money")).negate(), "consume", "");
            }
            b.list("vcConsumeCodes").remove(sent);
            return Backend.obj("status", "1", "message", "消费成功");
        });

        // Gives a template to members: initAmount goes onto each member's card of it (made when absent).
        b.on(BASE + "/published/merGiveValeCard.do", req -> {
            JsonObject t = b.find("valueCardTemplates", "cardID", req.p("valueCardTemplateID"));
            BigDecimal amount = dec(req.p("initAmount"));
            if (t == null || !s(t, "merchantID").equals(req.p("merchantID")) || amount == null || amount.signum() < 0) {
                return Backend.obj("status", "0", "message", "发放失败");
            }
            JsonArray ids = req.json.getAsJsonArray("memberIDList");
            for (JsonElement e : ids) {
                if (member(b, "memID", s(e.getAsJsonObject(), "memberID"), req.p("merchantID")) == null) {
                    return Backend.obj("status", "0", "message", "会员不存在");
                }
            }
            for (JsonElement e : ids) {
                add(b, cardFor(b, s(e.getAsJsonObject(), "memberID"), s(t, "cardID")), amount, "give", "");
            }
            return Backend.obj("status", "1", "message", "ok");
        });

        // The merchant's published templates with the member's card of each ("0" when not active).
        b.on(BASE + "/valuecard/cardActiveStatus.do", req -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : b.list("valueCardTemplates")) {
                JsonObject t = e.getAsJsonObject();
                if (!s(t, "merchantID").equals(req.p("merchantID")) || !"1".equals(s(t, "cardPublishtype"))) {
                    continue;
                }
                List<JsonObject> held = cardsOf(b, req.p("memberID"), s(t, "cardID"));
                JsonArray cardRules = new JsonArray();
                for (JsonElement r : rules(t)) {
                    for (JsonElement g : r.getAsJsonObject().getAsJsonArray("giftList")) {
                        JsonObject gift = g.getAsJsonObject();
                        cardRules.add(Backend.obj("baseAmt", s(r.getAsJsonObject(), "rechargeAmount"),
                                "giftCardName", s(gift, "cardName"), "giftAmt", s(gift, "giftAmount"),
                                "giftCardType", s(gift, "cardType")));
                    }
                }
                rows.add(Backend.obj("templateID", s(t, "cardID"), "cardName", s(t, "cardName"),
                        "cardType", s(t, "cardType"), "cardID", held.isEmpty() ? "0" : s(held.get(0), "cardID"),
                        "cardRules", cardRules));
            }
            return Backend.obj("status", "1", "cardList", rows);
        });

        // Opens a card of the template for the member, with balance 0.
        b.on(BASE + "/valuecard/activeCard.do", req -> {
            JsonObject t = b.find("valueCardTemplates", "cardID", req.p("templateID"));
            if (t == null || !s(t, "merchantID").equals(req.p("merchantID"))
                    || member(b, "memID", req.p("memberID"), req.p("merchantID")) == null) {
                return Backend.obj("status", "0", "message", "激活失败");
            }
            if (!cardsOf(b, req.p("memberID"), req.p("templateID")).isEmpty()) {
                return Backend.obj("status", "0", "message", "该会员已激活此卡");
            }
            cardFor(b, req.p("memberID"), req.p("templateID"));
            return Backend.obj("status", "1", "message", "ok");
        });
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static BigDecimal dec(String v) {
        try {
            return new BigDecimal(v.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonArray rules(JsonObject template) {
        return template.has("rules") ? template.getAsJsonArray("rules") : new JsonArray();
    }

    private static JsonObject member(Backend b, String field, String value, String merchantID) {
        for (JsonElement e : b.list("members")) {
            JsonObject m = e.getAsJsonObject();
            if (s(m, field).equals(value) && s(m, "merchantID").equals(merchantID)) {
                return m;
            }
        }
        return null;
    }

    /** Cards filtered by member and/or template (null matches any). */
    private static List<JsonObject> cardsOf(Backend b, String memberID, String templateID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.list("memberCards")) {
            JsonObject c = e.getAsJsonObject();
            if ((memberID == null || s(c, "memberID").equals(memberID))
                    && (templateID == null || s(c, "templateID").equals(templateID))) {
                out.add(c);
            }
        }
        return out;
    }

    /** The member's card of the template, made with balance 0 when absent. */
    private static JsonObject cardFor(Backend b, String memberID, String templateID) {
        List<JsonObject> held = cardsOf(b, memberID, templateID);
        if (!held.isEmpty()) {
            return held.get(0);
        }
        JsonObject t = b.find("valueCardTemplates", "cardID", templateID);
        JsonObject card = Backend.obj("cardID", b.nextId("memberCard"), "memberID", memberID, "templateID", templateID,
                "cardName", s(t, "cardName"), "cardType", s(t, "cardType"), "balance", "0");
        b.list("memberCards").add(card);
        return card;
    }

    private static void add(Backend b, JsonObject card, BigDecimal amount, String type, String payType) {
        BigDecimal old = dec(s(card, "balance"));
        BigDecimal sum = old.add(amount);
        try {
            sum = sum.setScale(old.scale(), RoundingMode.UNNECESSARY);
        } catch (ArithmeticException e) {
            // keeps the finer scale
        }
        card.addProperty("balance", sum.toPlainString());
        b.list("vcTrans").add(Backend.obj("id", b.nextId("vcTrans"), "cardID", s(card, "cardID"), "type", type,
                "amount", amount.toPlainString(), "payType", payType,
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }
}
