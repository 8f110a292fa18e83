/*
 * Stand-in for the POS host: a TCP server on a free loopback port speaking the app's ISO 8583
 * framing. Its address reaches the app in the terminal-parameter replies of the backend stand-in.
 *
 * Frame: 2-byte big-endian length, then the body: TPDU (5 bytes), header (6), MTI (2, BCD), primary
 * bitmap (8), fields as ISOMSGOperate writes them (numeric BCD, track 2 BCD with 'D', text as bytes,
 * binary raw; LL/LLL lengths BCD). One reply per request, in one write.
 *
 * State (the backend's store, shared with the HTTP stand-in):
 * - "mposTerminals": the terminals {mid, tid, tmk, pik, mak (clear 32-hex keys), ...} of the
 *   terminal registry (MposApi); this host's port goes to "posHost".port when it starts, and the
 *   registry hands it out. An unknown mid/tid is declined with 97.
 * - "posCards": the test cards {pan, track2, expDate, pin, balance (cents), cardName}; they agree
 *   with the reader stand-in's cards (standin.reader.ReaderDevice.CARDS). An unknown card is declined with 14, a wrong PIN with 55, a
 *   sale above the balance with 51.
 * - "posTransactions": what the host approved {tid, stan, type sale|void|balance, pan, amount, rrn,
 *   auth, voided, reversed, origStan, entryMode (F22), icc (F55)}.
 * Keys (as the reader stand-in takes them): the PIN block (F52) is ANSI format 0 under the
 * terminal's pik; sign-in hands out pik and mak in F48 ("98", 3 digits, then each key 3DES-encrypted
 * under the tmk with its 8-hex check value: PIK at [5,37), MAK at [60,92)). Reply MAC (F64 of
 * approved sales and voids): ANSI X9.19 under the mak over the reply from its MTI up to F64.
 * Faults: {@link #loseReplies} drops that many next replies (the request is still processed), as a
 * reply lost on the line; {@link #dropMac} leaves F64 off approved replies.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sydetia.pos.utils.DESUtil;
import com.sydetia.pos.utils.hexConvert;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PosHost {
    private final Backend backend;
    private final ServerSocket server;
    private final Thread thread;
    /** Number of next replies to drop (the connection is closed instead). */
    public volatile int loseReplies;
    /** Approved sales and voids go out without their MAC (F64). */
    public volatile boolean dropMac;
    private int rrn = 100000;
    private int auth = 300000;

    public PosHost(Backend backend) throws IOException {
        this.backend = backend;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        backend.store.add("posHost", Backend.obj("port", String.valueOf(port())));
        thread = new Thread(this::acceptLoop, "pos-host");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "pos-host-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int len;
                try {
                    len = in.readUnsignedShort();
                } catch (IOException eof) {
                    return;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                String reply;
                synchronized (backend) {
                    reply = handle(hexConvert.bytesToHexString(body, len));
                }
                if (reply == null || loseReplies > 0) {
                    if (loseReplies > 0) {
                        loseReplies--;
                    }
                    return;
                }
                byte[] r = hexConvert.hexStringToByte(String.format("%04X", reply.length() / 2) + reply);
                out.write(r);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- transactions -------------------------------------------------------------------------

    String handle(String hex) {
        Msg req = Msg.decode(hex);
        if (req == null) {
            return null;
        }
        Msg rep = new Msg();
        rep.tpdu = req.tpdu.substring(0, 2) + req.tpdu.substring(6, 10) + req.tpdu.substring(2, 6);
        rep.header = req.header;
        rep.mti = String.format("%04d", Integer.parseInt(req.mti) + 10);
        for (int f : new int[]{2, 3, 4, 11, 25, 41, 42, 49, 61}) {
            if (req.f.containsKey(f)) {
                rep.f.put(f, req.f.get(f));
            }
        }
        Date now = new Date();
        rep.f.put(12, new SimpleDateFormat("HHmmss").format(now));
        rep.f.put(13, new SimpleDateFormat("MMdd").format(now));
        JsonObject term = terminal(req);
        String proc = req.f.getOrDefault(3, "");
        String code;
        if (term == null) {
            code = "97";
        } else if (req.mti.equals("0800")) {
            code = signIn(req, rep, term);
        } else if (req.mti.equals("0200") && proc.equals("000000")) {
            code = sale(req, rep, term);
        } else if (req.mti.equals("0200") && proc.equals("200000")) {
            code = voidSale(req, rep, term);
        } else if (req.mti.equals("0200") && proc.equals("310000")) {
            code = balance(req, rep, term);
        } else if (req.mti.equals("0400")) {
            code = reversal(req, term);
        } else {
            code = "12";
        }
        rep.f.put(39, code);
        if (code.equals("00") && req.mti.equals("0200") && !proc.equals("310000") && !dropMac) {
            rep.f.put(64, "0000000000000000");
            String macData = rep.encode();
            macData = macData.substring(22, macData.length() - 16);
            rep.f.put(64, mac(macKey(term), macData));
        }
        return rep.encode();
    }

    private JsonObject terminal(Msg req) {
        for (JsonElement e : backend.list("mposTerminals")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("tid").getAsString().equals(req.f.get(41)) && t.get("mid").getAsString().equals(req.f.get(42))) {
                return t;
            }
        }
        return null;
    }

    private String signIn(Msg req, Msg rep, JsonObject term) {
        String f61 = req.f.getOrDefault(61, "");
        if (f61.length() < 6) {
            return "30";
        }
        term.addProperty("batachNo", f61.substring(0, 6));
        term.addProperty("signedIn", true);
        byte[] tmk = key(term.get("tmk").getAsString());
        rep.f.put(48, "98016" + wrap(tmk, term.get("pik").getAsString()) + "000000000000000"
                + wrap(tmk, term.get("mak").getAsString()));
        rep.f.put(61, f61.substring(0, 6) + "001");
        return "00";
    }

    /** Checks the card and its PIN; returns the card or sets rep's code through the array. */
    private JsonObject card(Msg req, JsonObject term, String[] code) {
        JsonObject card = backend.find("posCards", "pan", req.f.getOrDefault(2, ""));
        if (card == null) {
            code[0] = "14";
            return null;
        }
        String pinBlock = req.f.get(52);
        if (pinBlock != null && !pinOk(term, card, pinBlock)) {
            code[0] = "55";
            return null;
        }
        return card;
    }

    /** True when the PIN block is the card's PIN under the terminal's working PIN key. */
    static boolean pinOk(JsonObject term, JsonObject card, String pinBlock) {
        try {
            byte[] workKey = key(term.get("pik").getAsString());
            String expected = hexConvert.bytesToHexString(DESUtil.des3(true, workKey,
                    DESUtil.pinBlock(card.get("pin").getAsString(), card.get("pan").getAsString())), 8);
            return expected.equalsIgnoreCase(pinBlock);
        } catch (Exception e) {
            return false;
        }
    }

    private String sale(Msg req, Msg rep, JsonObject term) {
        String[] code = {"00"};
        JsonObject card = card(req, term, code);
        if (card == null) {
            return code[0];
        }
        long amount = Long.parseLong(req.f.getOrDefault(4, "0"));
        long balance = card.get("balance").getAsLong();
        if (amount <= 0) {
            return "13";
        }
        if (amount > balance) {
            return "51";
        }
        card.addProperty("balance", balance - amount);
        record(req, rep, term, "sale", amount, null);
        rep.f.put(61, req.f.getOrDefault(61, "") + "00" + card.get("cardName").getAsString());
        return "00";
    }

    private String voidSale(Msg req, Msg rep, JsonObject term) {
        String[] code = {"00"};
        JsonObject card = card(req, term, code);
        if (card == null) {
            return code[0];
        }
        String f62 = req.f.getOrDefault(62, "");
        JsonObject orig = f62.length() >= 10 ? txn(term, "sale", f62.substring(4, 10)) : null;
        if (orig == null || !orig.get("pan").getAsString().equals(card.get("pan").getAsString())
                || (req.f.containsKey(38) && !req.f.get(38).equals(orig.get("auth").getAsString()))) {
            return "25";
        }
        if (orig.get("voided").getAsBoolean() || orig.get("reversed").getAsBoolean()) {
            return "12";
        }
        long amount = Long.parseLong(req.f.getOrDefault(4, "0"));
        if (amount != orig.get("amount").getAsLong()) {
            return "64";
        }
        card.addProperty("balance", card.get("balance").getAsLong() + amount);
        orig.addProperty("voided", true);
        record(req, rep, term, "void", amount, orig.get("stan").getAsString());
        rep.f.put(61, req.f.getOrDefault(61, "") + "00" + card.get("cardName").getAsString());
        return "00";
    }

    private String balance(Msg req, Msg rep, JsonObject term) {
        String[] code = {"00"};
        JsonObject card = card(req, term, code);
        if (card == null) {
            return code[0];
        }
        record(req, rep, term, "balance", 0, null);
        rep.f.put(54, String.format("1002156C%012d", card.get("balance").getAsLong()));
        return "00";
    }

    /** Undoes the sale or void named by F62 (original MTI + STAN); nothing to undo is also 00. */
    private String reversal(Msg req, JsonObject term) {
        String f62 = req.f.getOrDefault(62, "");
        if (f62.length() < 10) {
            return "30";
        }
        String type = "200000".equals(req.f.get(3)) ? "void" : "sale";
        JsonObject t = txn(term, type, f62.substring(4, 10));
        if (t != null && !t.get("reversed").getAsBoolean()) {
            JsonObject card = backend.find("posCards", "pan", t.get("pan").getAsString());
            long amount = t.get("amount").getAsLong();
            if (type.equals("sale")) {
                card.addProperty("balance", card.get("balance").getAsLong() + amount);
            } else {
                card.addProperty("balance", card.get("balance").getAsLong() - amount);
                txn(term, "sale", t.get("origStan").getAsString()).addProperty("voided", false);
            }
            t.addProperty("reversed", true);
        }
        return "00";
    }

    private void record(Msg req, Msg rep, JsonObject term, String type, long amount, String origStan) {
        String r = String.format("%012d", ++rrn);
        String a = String.valueOf(++auth);
        rep.f.put(37, r);
        rep.f.put(38, a);
        backend.list("posTransactions").add(Backend.obj("tid", term.get("tid").getAsString(),
                "stan", req.f.get(11), "type", type, "pan", req.f.get(2), "amount", amount, "rrn", r,
                "auth", a, "voided", false, "reversed", false, "origStan", origStan, "entryMode", req.f.get(22),
                "icc", req.f.getOrDefault(55, "")));
    }

    private JsonObject txn(JsonObject term, String type, String stan) {
        JsonObject found = null;
        for (JsonElement e : backend.list("posTransactions")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("tid").getAsString().equals(term.get("tid").getAsString())
                    && t.get("type").getAsString().equals(type) && t.get("stan").getAsString().equals(stan)) {
                found = t;
            }
        }
        return found;
    }

    // ---- keys and MAC ---------------------------------------------------------------------------

    private static byte[] key(String hex32) {
        return hexConvert.hexStringToByte(hex32.substring(0, 32));
    }

    private static byte[] macKey(JsonObject term) {
        return key(term.get("mak").getAsString());
    }

    /** The key encrypted under the tmk, followed by its check value (8 hex). */
    private static String wrap(byte[] tmk, String clearHex) {
        try {
            byte[] clear = key(clearHex);
            return hexConvert.bytesToHexString(DESUtil.des3(true, tmk, clear), 16)
                    + hexConvert.bytesToHexString(DESUtil.des3(true, clear, new byte[8]), 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ANSI X9.19: DES-CBC with the left key half over the zero-padded data, 3DES on the last block. */
    static String mac(byte[] key16, String dataHex) {
        try {
            byte[] data = hexConvert.hexStringToByte(dataHex);
            byte[] padded = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, padded, 0, data.length);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            byte[] left = new byte[8];
            System.arraycopy(key16, 0, left, 0, 8);
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
            byte[] block = new byte[8];
            for (int i = 0; i < padded.length; i += 8) {
                for (int j = 0; j < 8; j++) {
                    block[j] ^= padded[i + j];
                }
                if (i + 8 < padded.length) {
                    block = des.doFinal(block);
                }
            }
            return hexConvert.bytesToHexString(DESUtil.des3(true, key16, block), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- message codec --------------------------------------------------------------------------

    static class Msg {
        String tpdu;
        String header;
        String mti;
        final Map<Integer, String> f = new TreeMap<>();

        // type n/z/a/b, length kind 0/2/3, length; every other field is text LLL
        private static final Map<Integer, Object[]> FMT = new TreeMap<>();

        static {
            Object[][] defs = {{2, 'n', 2, 19}, {3, 'n', 0, 6}, {4, 'n', 0, 12}, {11, 'n', 0, 6}, {12, 'n', 0, 6},
                    {13, 'n', 0, 4}, {14, 'n', 0, 4}, {15, 'n', 0, 4}, {22, 'n', 0, 3}, {23, 'n', 0, 3},
                    {24, 'n', 0, 3}, {25, 'n', 0, 2}, {26, 'n', 0, 2}, {32, 'n', 2, 11}, {35, 'z', 2, 37},
                    {36, 'z', 3, 104}, {37, 'a', 0, 12}, {38, 'a', 0, 6}, {39, 'a', 0, 2}, {41, 'a', 0, 8},
                    {42, 'a', 0, 15}, {44, 'a', 2, 25}, {49, 'a', 0, 3}, {52, 'b', 0, 8}, {53, 'n', 0, 16},
                    {55, 'b', 3, 255}, {64, 'b', 0, 8}};
            for (Object[] d : defs) {
                FMT.put((Integer) d[0], new Object[]{d[1], d[2], d[3]});
            }
        }

        private static Object[] fmt(int field) {
            return FMT.getOrDefault(field, new Object[]{'a', 3, 999});
        }

        static Msg decode(String s) {
            try {
                Msg m = new Msg();
                int pos = 0;
                m.tpdu = s.substring(pos, pos += 10);
                m.header = s.substring(pos, pos += 12);
                m.mti = s.substring(pos, pos += 4);
                long bitmap = Long.parseUnsignedLong(s.substring(pos, pos += 16), 16);
                for (int i = 2; i <= 64; i++) {
                    if ((bitmap & (1L << (64 - i))) == 0) {
                        continue;
                    }
                    Object[] fm = fmt(i);
                    char type = (Character) fm[0];
                    int kind = (Integer) fm[1];
                    int count = (Integer) fm[2];
                    if (kind > 0) {
                        count = Integer.parseInt(s.substring(pos, pos += kind == 2 ? 2 : 4));
                    }
                    String v;
                    if (type == 'n' || type == 'z') {
                        int nib = count + count % 2;
                        String raw = s.substring(pos, pos += nib);
                        v = kind == 0 ? raw.substring(nib - count) : raw.substring(0, count);
                    } else if (type == 'b') {
                        v = s.substring(pos, pos += count * 2);
                    } else {
                        v = new String(hexConvert.hexStringToByte(s.substring(pos, pos += count * 2)), StandardCharsets.UTF_8);
                    }
                    m.f.put(i, v);
                }
                return pos == s.length() ? m : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        String encode() {
            StringBuilder data = new StringBuilder();
            long bitmap = 0;
            for (Map.Entry<Integer, String> e : f.entrySet()) {
                int i = e.getKey();
                bitmap |= 1L << (64 - i);
                Object[] fm = fmt(i);
                char type = (Character) fm[0];
                int kind = (Integer) fm[1];
                int len = (Integer) fm[2];
                String v = e.getValue();
                String body;
                int count;
                if (type == 'n' || type == 'z') {
                    String d = v.replace('=', 'D');
                    count = d.length();
                    if (kind == 0) {
                        d = String.format("%" + len + "s", d).replace(' ', '0');
                        body = d.length() % 2 == 1 ? "0" + d : d;
                    } else {
                        body = d.length() % 2 == 1 ? d + "0" : d;
                    }
                } else if (type == 'b') {
                    body = v;
                    count = v.length() / 2;
                } else {
                    if (kind == 0) {
                        v = String.format("%-" + len + "s", v);
                    }
                    byte[] b = v.getBytes(StandardCharsets.UTF_8);
                    body = hexConvert.bytesToHexString(b, b.length);
                    count = b.length;
                }
                data.append(kind == 2 ? String.format("%02d", count) : kind == 3 ? String.format("%04d", count) : "").append(body);
            }
            return (tpdu + header + mti + String.format("%016X", bitmap) + data).toUpperCase();
        }
    }
}
