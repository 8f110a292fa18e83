/*
 * Holds process-wide card-reader settings and state in public static fields: user-facing texts,
 * Message.what codes, enums for device, proxy and connection mode, and a sign-in flag. Terminal,
 * connection and transaction parameters live in three SharedPreferences files, addressed by a
 * group index and a child index. updateMposParam reads these parameters back, zero-pads the
 * counters and posts them with Volley. downLoadCardParam runs a reader through a fixed chain: it
 * clears the public keys, then the AIDs, then adds every entry of two hex-string tables, and
 * reports the outcome to a Handler. Both connection checks clear the sign-in flag whenever they
 * find the reader disconnected.
 */
package com.sydetia.pos.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.connection.HYBConnectMethod;
import com.landicorp.android.mpos.reader.HrtpaymentMPOS;
import com.landicorp.mpos.reader.BasicReaderListeners;

import org.json.JSONException;
import org.json.JSONObject;

public class PubString {
    /**
     * Sign-in flag shared by every caller. It is set only through setIsSignIn, and the two
     * connection checks reset it to false when the reader reports no connection.
     */
    private static boolean isSignIn = false;

    /**
     * Texts shown to the user. Of these, only BLUETOOTH_DISCONNECTED is used here, as the toast
     * cheakBluetoothConnectState shows when the reader is not connected.
     */
    public static String BIND_POS = "请先绑定移动POS!";
    public static String BIND_AUDIO = "请先插入音频POS并绑定";
    public static String BIND_FAILED = "绑定移动POS失败!";
    public static String BLUETOOTH_DISCONNECTED = "移动POS与手机蓝牙已断开连接，请重新连接!";

    public static HYBConnectMethod mposConnect;

    public static String MASTER_KEY = "masterkey";
    public static String MAC_KEY = "mackey";
    public static String PIN_KEY = "pinkey";

    public static final int TRANS_SALE = 1;
    public static final int TRANS_VOID = 2;

    public static final int ENTRY_MODE_SWIPE = 1;
    public static final int ENTRY_MODE_INSERT = 8;
    public static final int TRANS_BALANCE = 3;

    /**
     * Message.what codes. downloadICParam and downLoadCardParam send DOWNLOAD_PARAMETER_SUCCESS
     * (110) and DOWNLOAD_PARAMETER_FAILED (121), so a Handler that tells them apart depends on the
     * codes staying distinct.
     */
    public static final int SHOW_MESSAGE = 103;
    public static final int SHOW_SWIPE_CARD_MESSAGE = 104;
    public static final int TRANS_CANCEL = 101;
    public static final int READ_CARD_COMPLETE = 100;
    public static final int INPUT_PASSWORD_COMPLETE = 102;
    public static final int SHOW_INSERT_CARD_MESSAGE = 105;
    public static final int SHOW_ERROR_MESSAGE = 106;
    public static final int SHOW_TIMEOUT_MESSAGE = 107;
    public static final int SHOW_WAIT_CARD_MESSAGE = 108;
    public static final int GET_SN_CODE_COMPLETE = 109;
    public static int BLUETOOTH_TIMEOUT = 15000;
    public static final int DOWNLOAD_PARAMETER_SUCCESS = 110;
    public static final int CONNECT_BLUETOOTH_SUCCESS = 111;
    public static final int CONNECT_BLUETOOTH_FAILED = 112;
    public static final int CONNECT_BLUETOOTH_NOT_FOUND = 113;
    public static final int READ_CARD_ERROR = 114;
    public static final int EMV_AND_PASSWORD_COMPLETE = 115;
    public static final int SHOW_CARD_INFO = 116;
    public static final int TRANS_SUCCESS = 117;
    public static final int TRANS_FAILED = 118;
    public static final int TRANS_RECEIVE_SUCCESS = 119;
    public static final int TRANS_RECEIVE_FAILED = 120;
    public static final int DOWNLOAD_PARAMETER_FAILED = 121;

    public static final String BLUETOOTH_NAME = "bluetoothName";

    public static final String FIRST_CONNECT = "is_first_connect";
    public static final String[] type = {  "音频-ITRON",   "蓝牙-M35"};
    public static String POSTYPE = "postype";
    /**
     * Starts at 0, which matches neither ENTRY_MODE_SWIPE (1) nor ENTRY_MODE_INSERT (8) until
     * something assigns it.
     */
    public static int currentEntryMode;
    public static boolean VIP_SALE = false;
    public static boolean VOID = false;
    public static boolean COUPONPAY = false;
    public static int CONPONPOSITION = 0;

    public static boolean CHARGE_CARD = false;

    public static int SOCKET_OUTTIME = 20000;

    public static enum CONNECT_MODE {
        BLUETOOTH_MODE, AUDIO_MODE
    }

    public static enum PROXY {
        PROXY_HRT, PROXY_JIUJIU
    }

    public static enum DEVICE {
        ITRON_AUDIO, M35_BLUETOOTH,ITRON_BLUETOOTH
    }

    public static boolean downloadParamSuccess = false;

    /**
     * The process starts with ITRON_AUDIO here and with PROXY_JIUJIU below; any code can reassign
     * either for the whole process.
     */
    public static DEVICE currentDevice = DEVICE.ITRON_AUDIO;

    public static boolean AUDIO_CONNECT = false;
    public static boolean BLUETOOTH_CONNECT = false;

    public static PROXY currentProxy = PROXY.PROXY_JIUJIU;

    /**
     * Never initialised, so it is null until assigned. A switch on it while it is null throws
     * NullPointerException.
     */
    public static CONNECT_MODE currentConnectMode;
    /**
     * Preference keys per group: row g lists the keys stored in the file groupName[g]. childName,
     * defValueStrings and groupName must keep matching shapes (3, 5 and 3 children across the
     * three groups), or the index lookups throw ArrayIndexOutOfBoundsException.
     */
    public static String[][] childName = { { "tid", "mid", "merchname" },
            { "ip", "port","ip_backup","port_backup", "tpdu" }, { "stanNum", "batchNum", "invNum" } };
    /**
     * Defaults returned when a key is absent. updateMposParam parses the transaction group's
     * defaults as 100, 10 and 100, and sends them as "000100", "000010" and "000100" after
     * zero-padding.
     */
    private static String[][] defValueStrings = { { "", "", "" }, { "", "0", "","", "" },
            { "000100", "000010", "000100" } };
    /**
     * SharedPreferences file names, indexed by groupPosition in getParamValue and savaParamValue.
     */
    public static String[] groupName = { "terminal", "connection", "transaction" };
    /**
     * Hex strings that downloadICParam converts to bytes and passes one by one to addPubKey. The
     * array length sets how many add calls and one-second pauses that method makes, 12 here.
     */
    private static String[] CardParam = {
            "9F0605A000000003DF2801019F220101DF050420091231DF060101DF070101DF028180C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75DF040103DF0314D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CCDF25080420081014214014",
            "9F0605A000000003DF2801029F220107DF050420121231DF060101DF070101DF028190A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725FDF040103DF0314B4BC56CC4E88324932CBC643D6898F6FE593B172DF25080420081014214014",
            "9F0605A000000003DF2801039F220108DF050420141231DF060101DF070101DF0281B0D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0BDF040103DF031420D213126955DE205ADC2FD2822BD22DE21CF9A8DF25080420081014214014",
            "9F0605A000000003DF2801049F220109DF050420161231DF060101DF070101DF0281F89D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41DF040103DF03141FF80A40173F52D7D27E0F26A146A1C8CCB29046DF25080420081014214014",
            "9F0605A000000004DF2801019F220103DF050420091231DF060101DF070101DF028180C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145DF040103DF03145ADDF21D09278661141179CBEFF272EA384B13BBDF25080420130426152002",
            "9F0605A000000004DF2801029F220104DF050420251231DF060101DF070101DF028190A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5DF040103DF0314381A035DA58B482EE2AF75F4C3F2CA469BA4AA6CDF25080420130426152002",
            "9F0605A000000004DF2801039F220105DF050420251231DF060101DF070101DF0281B0B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597DF040103DF0314EBFA0D5D06D8CE702DA3EAE890701D45E274C845DF25080420130426152002",
            "9F0605A000000004DF2801049F220106DF050420251231DF060101DF070101DF0281F8CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747FDF040103DF0314F910A1504D5FFB793D94F3B500765E1ABCAD72D9DF25080420130426152002",
            "9F0605A000000333DF2801019F220101DF050420101231DF060101DF070101DF028180BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93BDF040103DF0314E881E390675D44C2DD81234DCE29C3F5AB2297A0DF25080420081231145137",
            "9F0605A000000333DF2801029F220102DF050420161231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060DF25080420081231145137",
            "9F0605A000000333DF2801039F220103DF050420181231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26DF25080420081231145137",
            "9F0605A000000333DF2801049F220104DF050420181231DF060101DF070101DF0281F8BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1DF040103DF0314F527081CF371DD7E1FD4FA414A665036E0F5E6E5DF25080420081231145137" };
    /**
     * Hex strings passed one by one to AddAid after all the public keys. As with CardParam, each
     * of the 7 entries costs one add call and a one-second pause.
     */
    private static String[] AIDParam = {
            "9F0607A0000000031010DF0101019F090214E9DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14029F379F3501229F15024511DF250803201208090953489F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0607A0000000041010DF0101019F09020200DF1105FC50ACA000DF1205F850ACF800DF130504000000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14029F379F3501229F15024511DF250803201208090959409F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0608A000000333010101DF0101019F090220E9DF1105FC78FCF8F0DF1205FC78FCF8F0DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14039F37049F3501229F15024511DF250803201208091001499F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0608A000000333010102DF0101019F090220E9DF1105FC78FCF8F0DF1205FC78FCF8F0DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14039F37049F3501229F15024511DF250803201208091002079F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0608A000000333010103DF0101019F090220E9DF1105FC78FCF8F0DF1205FC78FCF8F0DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14039F37049F3501229F15024511DF250803201208091002189F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0608A000000333010106DF0101009F09020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14039F37049F3501229F15024511DF250803201208091002439F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000",
            "9F0607A0000000032010DF0101019F090214E9DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160100DF170100DF180103DF14029F379F3501229F15024511DF250803201302200905379F7B06000000000000DF4006000000000000DF2006000000000000DF2106000000000000" };
    /**
     * When the reader reports no connection, this shows a short toast with BLUETOOTH_DISCONNECTED
     * and clears the sign-in flag. A later getIsSignIn then returns false until setIsSignIn is
     * called again. The Context must be able to show a Toast.
     */
    public static boolean cheakBluetoothConnectState(Context context, HrtpaymentMPOS reader) {
        boolean state = false;
        state = reader.isConnected();
        if (!state) {
            Toast.makeText(context, BLUETOOTH_DISCONNECTED, Toast.LENGTH_SHORT).show();
            isSignIn = false;
        }
        return state;
    }

    /**
     * Same connection check without the toast. The stored flag is returned only while the reader
     * reports a connection; otherwise the flag is reset and false comes back.
     */
    public static boolean getIsSignIn(HrtpaymentMPOS reader) {
        boolean state = false;
        state = reader.isConnected();
        if (!state) {
            isSignIn = false;
        }
        return isSignIn;
    }

    public static void setIsSignIn(boolean value) {
        isSignIn = value;
    }

    /**
     * Two positions bypass the group's file: group 0 child 1 and child 2 come from
     * SharedPreferencesUtil under the keys "mid" and "merchantName". Every other position reads
     * key childName[g][c] from file groupName[g], falling back to defValueStrings[g][c]. For
     * example, (2, 0) with nothing stored yields "000100".
     */
    public static String getParamValue(Context context, int groupPosition, int childPosition) {
        SharedPreferences MyPreferences = context.getSharedPreferences(groupName[groupPosition], Context.MODE_PRIVATE);
        if (groupPosition == 0 && childPosition == 1) {
            return SharedPreferencesUtil.getInstance(context).getKey("mid");
        } else if (groupPosition == 0 && childPosition == 2) {
            return SharedPreferencesUtil.getInstance(context).getKey("merchantName");
        }
        return MyPreferences.getString(childName[groupPosition][childPosition],
                defValueStrings[groupPosition][childPosition]);
    }

    /**
     * Stores the value as a string under childName[g][c] in file groupName[g]. commit writes
     * synchronously and returns whether the write succeeded.
     */
    public static boolean savaParamValue(Context context, int groupPosition, int childPosition, String value) {
        SharedPreferences MyPreferences = context.getSharedPreferences(groupName[groupPosition], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = MyPreferences.edit();
        editor.putString(childName[groupPosition][childPosition], value);
        return editor.commit();
    }

    /**
     * Absolute path to RVS.DAT in the app's internal files directory. Going through the
     * application context gives the same path for whatever Context of the app is passed.
     */
    public static String getRVFileName(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "RVS.DAT";
    }

    /**
     * Returns the array itself, not a copy, so changes a caller makes to its entries reach
     * downloadICParam. The same holds for getAIDParam.
     */
    public static String[] getCardParam() {
        return CardParam;
    }

    public static String[] getAIDParam() {
        return AIDParam;
    }

    /**
     * Runs the reader setup as a nested chain: AIDs are cleared only after the public keys clear
     * successfully, and downloadICParam runs only after the AIDs clear. The first failing step
     * sends DOWNLOAD_PARAMETER_FAILED and ends the chain. Otherwise the last message carries
     * downloadICParam's result.
     */
    public static void downLoadCardParam(final HrtpaymentMPOS reader, final Handler handler) {
        reader.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("king", s);
                Message msg = new Message();
                msg.what = PubString.DOWNLOAD_PARAMETER_FAILED;
                handler.sendMessage(msg);
            }

            @Override
            public void onClearPubKeysSucc() {
                reader.clearAids(new BasicReaderListeners.ClearAidsListener() {
                    @Override
                    public void onError(int i, String s) {
                        Log.d("king", s);
                        Message msg = new Message();
                        msg.what = PubString.DOWNLOAD_PARAMETER_FAILED;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onClearAidsSucc() {
                        // This call returns only after every add call and pause in downloadICParam
                        // is done, so this callback waits for all of them.
                        boolean result = PubString.downloadICParam(reader, handler);
                        Message msg = new Message();
                        // A failure reported inside downloadICParam has already sent its own
                        // DOWNLOAD_PARAMETER_FAILED, so the Handler can receive that code more
                        // than once for one download.
                        if (result) {
                            msg.what = PubString.DOWNLOAD_PARAMETER_SUCCESS;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = PubString.DOWNLOAD_PARAMETER_FAILED;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Issues every add call and then returns whether the reader took them all. Per-entry failures
     * also arrive through the listeners as separate DOWNLOAD_PARAMETER_FAILED messages.
     */
    public static boolean downloadICParam(final HrtpaymentMPOS reader, final Handler handler) {
        // A one-element array lets the anonymous listeners clear the flag. A captured local
        // variable must be effectively final and could not be reassigned.
        final boolean[] added = {true};
        // Each iteration converts one hex string with hexConvert.HexString2Bytes and hands it to
        // addPubKey; the outcome is reported through the listener.
        for (int i = 0; i < PubString.getCardParam().length; i++) {
            Log.d("king", "第" + i + "条");
            reader.addPubKey(hexConvert.HexString2Bytes(CardParam[i]), new BasicReaderListeners.AddPubKeyListener() {
                @Override
                public void onError(int i, String s) {
                    // Marks the whole download as failed. The returned value reflects this only if
                    // the error arrives before the loops end.
                    added[0] = false;
                    Log.d("king", s);
                    Message msg = new Message();
                    msg.what = PubString.DOWNLOAD_PARAMETER_FAILED;
                    handler.sendMessage(msg);
                }

                @Override
                public void onAddPubKeySucc() {
                    Log.d("king", "添加成功 ");
                }
            });
            // One-second pause after every add call. With 12 keys here and 7 AIDs below, a full
            // run blocks the calling thread for about 19 seconds.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop goes on with the next entry.
                e.printStackTrace();
            }

        }


        // AIDs are added only after every public key call has been issued, one per iteration, in
        // table order.
        for (int i = 0; i < PubString.getAIDParam().length; i++) {

            Log.d("king", "第" + i + "7条");
            reader.AddAid(hexConvert.HexString2Bytes(AIDParam[i]), new BasicReaderListeners.AddAidListener() {
                @Override
                public void onError(int i, String s) {

                    // Same failure path as for public keys: it clears the flag and sends its own
                    // DOWNLOAD_PARAMETER_FAILED.
                    added[0] = false;
                    Log.d("king",s);
                    Message msg = new Message();
                    msg.what = PubString.DOWNLOAD_PARAMETER_FAILED;
                    handler.sendMessage(msg);
                }

                @Override
                public void onAddAidSucc() {
                    Log.d("king","添加成功 ");
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // true unless some listener's onError ran before this point.
        return added[0];
    }

    /**
     * Posts the stored terminal IDs and counters to Constant.UPDATE_MPOS_PARAM. Nothing is sent
     * unless both tid and mid are non-empty. A reply whose status can't be read, or a request
     * error, shows a short failure toast; other replies are only logged.
     */
    public static void updateMposParam(final Context context) {
        RequestQueue requestQueue = VolleySingleton.getInstance(context).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i("king",response + "");
                    if (response.getString("status").equals("1")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Network and timeout errors show the same message as a reply without "status".
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
            }
        };
        // tid comes from the terminal file. mid comes from SharedPreferencesUtil through
        // getParamValue's special case for group 0, child 1.
        String tid = PubString.getParamValue(context, 0, 0);
        if(!tid.equals("")){
            String mid = PubString.getParamValue(context, 0, 1);
            if(!mid.equals("")){
                // Group 2 holds batchNum, stanNum and invNum at children 1, 0 and 2. Parsing runs
                // before the try, so a stored value that is not a decimal integer throws
                // NumberFormatException out of this method.
                int batachNo = Integer.parseInt(PubString.getParamValue(context, 2, 1));
                int transFlowNo = Integer.parseInt(PubString.getParamValue(context, 2, 0));
                int invNum = Integer.parseInt(PubString.getParamValue(context, 2, 2));
                try {

                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("mid", mid);
                    jsonRequest.put("tid", tid);
                    // Counters are zero-padded to six digits: a stored "42" parses to 42 and is
                    // sent as "000042".
                    jsonRequest.put("batachNo", String.format("%06d",batachNo));
                    jsonRequest.put("transFlowNo", String.format("%06d",transFlowNo));
                    jsonRequest.put("invNum", String.format("%06d",invNum));

                    String cc = jsonRequest.toString();
                    Log.d("king", cc);
                    // Removes quotes around bracketed values, then every backslash, and rebuilds
                    // the object from the result. For values without brackets or backslashes, the
                    // text is unchanged.
                    cc = cc.replace("\"[","[").replace("]\"","]");

                    jsonRequest = new JSONObject(cc.replace("\\",""));
                    // POST with the object as the JSON body. Volley calls listener or
                    // errorlistener on the main thread, which is why both can show Toasts.
                    JsonObjectRequest jsonRequest1 = new JsonObjectRequest(Request.Method.POST, Constant.UPDATE_MPOS_PARAM, jsonRequest, listener, errorlistener);
                    // 10-second timeout with zero retries, so a single slow or failed attempt goes
                    // straight to errorlistener.
                    jsonRequest1.setRetryPolicy(new DefaultRetryPolicy(10000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueue.add(jsonRequest1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
