/*
 * Drives the mPOS settings screen under Robolectric and checks its reader and terminal jobs
 * against the StandIns backend and reader device: binding, terminal download and sync, reader type
 * switching, reader test, IC parameter loading, slip upload, counter push and SN choice. setUp
 * clears the process-wide reader state through resetReaderState and stores the merchant id, and
 * tearDown stops s and clears that state again. Most tests reach SettingActivity through
 * openSettings, which creates the reader before hosting MposHomeFragment, and then follow each
 * started screen with next. Results are read back from the parameter store through param, shared
 * preferences, toasts, ReaderDevice and the backend's records and request log.
 */
package com.sydetia.pos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.connection.audio.ItronAudioConnectMethod;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.fragment.MposHomeFragment;
import com.sydetia.pos.utils.PubString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import standin.reader.ReaderDevice;
import stub.StandIns;

/** The mPOS reader and terminal jobs, from the mPOS tab's settings, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MposReaderJobsTest {
    /**
     * Merchant id stored under the "mid" key in setUp; the bind test expects the "terminal"
     * preferences to end up holding this same value rather than one taken from the download.
     */
    private static final String MID = "864100000000001";
    private StandIns s;
    private Application app;
    private SharedPreferencesUtil prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before the StandIns are created, so no reader singleton or flag left by an earlier
        // test is seen by the new environment.
        resetReaderState();
        s = new StandIns();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getInstance(app);
        prefs.putKey("mid", MID);
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
        resetReaderState();
    }

    /** The reader singleton and the flags are process-wide: start each test from none. */
    private static void resetReaderState() throws Exception {
        // Nulls these static fields of HYBConnectMethod by reflection, so the next
        // HYBConnectMethod.getInstance call builds a new reader instead of returning one tied to a
        // previous test's contexts.
        for (String f : new String[] {"hybConnectMethod", "mcontext", "serviceReceiver", "serviceContext"}) {
            Field field = HYBConnectMethod.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        PubString.mposConnect = null;
        PubString.downloadParamSuccess = false;
        PubString.BLUETOOTH_CONNECT = false;
        PubString.AUDIO_CONNECT = false;
        PubString.currentProxy = PubString.PROXY.PROXY_JIUJIU;
        // Clears these reader.* system properties, so a value set in one test does not reach the
        // next.
        for (String p : new String[] {"reader.entry", "reader.present", "reader.name"}) {
            System.clearProperty(p);
        }
        ReaderDevice.get().reset();
    }

    /**
     * As the tests use it, group 0 child 0 is the terminal id, group 1 children 0, 1 and 4 are the
     * host address, port and TPDU, and group 2 children 0 to 2 are the STAN, batch and invoice
     * counters.
     */
    private String param(int group, int child) {
        return PubString.getParamValue(app, group, child);
    }

    /**
     * Looks up the backend's mposTerminals record by tid 12345678; after a test rewrites that tid,
     * this lookup no longer matches the record.
     */
    private JsonObject terminal() {
        return s.backend.find("mposTerminals", "tid", "12345678");
    }

    /** mPOS tab → 设置, as MainActivity hosts the tab. */
    private SettingActivity openSettings() {
        PubString.mposConnect = HYBConnectMethod.getInstance(app); // the Home tab creates the reader first
        PubString.mposConnect.initController();
        // A plain FragmentActivity hosts MposHomeFragment, and the transaction is executed at once
        // so that getView is not null when the settings item is clicked.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MposHomeFragment home = new MposHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        home.getView().findViewById(R.id.hrt_home_ll_set).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the next screen
        // started is what a later call sees.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent keeps any extras the home fragment put on it; setup
        // runs create, start and resume.
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    /**
     * Pops the next activity started by from, asserts its class and brings up a new instance with
     * that intent; two calls in a row expect two started activities in order.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    // J1: bind the reader and download the terminal (ProxySignInActivity)
    @Test
    public void bindReaderDownloadsTerminalAndLoadsKeys() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.ll_bind_m35).performClick();
        ProxySignInActivity bind = next(setting, ProxySignInActivity.class);
        ListView list = (ListView) bind.findViewById(R.id.listview);
        // The bind screen's list fills in the background, so the test waits through StandIns.await
        // until exactly one reader is listed before clicking it.
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).performItemClick(0);

        // After the click the screen binds and finishes by itself; every assertion below depends
        // on that having completed.
        assertTrue(StandIns.await(bind::isFinishing));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("12345678", param(0, 0));
        assertEquals(MID, app.getSharedPreferences("terminal", Context.MODE_PRIVATE).getString("mid", "")); // the merchant's own
        assertEquals("127.0.0.1", param(1, 0));
        assertEquals(String.valueOf(s.posHost.port()), param(1, 1));
        assertEquals("6000030000", param(1, 4));
        // The chosen reader's name is remembered under bluetoothName, which
        // rememberedReaderReconnectsByItself relies on.
        assertEquals("M35-12345678", prefs.getKey("bluetoothName"));
        assertEquals(PubString.PROXY.PROXY_HRT, PubString.currentProxy);
        // connect reporting true is how these tests see transactions enabled after binding; the
        // declined sign-in test checks the false case.
        assertTrue(PubString.mposConnect.connect()); // sale, void and balance are enabled
        // The PIN key held by the reader must equal the terminal's pik in hex, so the keys reached
        // the device and were not only stored.
        assertEquals(terminal().get("pik").getAsString(), ReaderDevice.hex(ReaderDevice.get().pik()));
        // The last request in the backend's log carries the reader's name as posSN.
        assertEquals("M35-12345678", s.backend.log.get(s.backend.log.size() - 1).p("posSN"));
    }

    // J1: the remembered reader is connected again without choosing it
    @Test
    public void rememberedReaderReconnectsByItself() {
        // With a remembered name and is_first_connect set, the bind screen is expected to connect
        // and finish without any list click.
        prefs.putKey("bluetoothName", "M35-12345678");
        prefs.putKey("is_first_connect", "true");
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.ll_bind_m35).performClick();
        ProxySignInActivity bind = next(setting, ProxySignInActivity.class);

        assertTrue(StandIns.await(bind::isFinishing));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(PubString.downloadParamSuccess);
    }

    // J1: a download reply that fails the checks (tid not 8 characters) binds nothing
    @Test
    public void downloadReplyWithBadTidIsRefused() {
        // Shortening the tid to seven characters makes the download reply fail its checks; from
        // here on, terminal() no longer finds the record.
        terminal().addProperty("tid", "1234567");
        openSettings();
        // Opened directly rather than from settings; openSettings is still called so that the
        // reader singleton exists.
        ProxySignInActivity bind = Robolectric.buildActivity(ProxySignInActivity.class).setup().get();
        ListView list = (ListView) bind.findViewById(R.id.listview);
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).performItemClick(0);

        assertTrue(StandIns.await(bind::isFinishing));
        assertEquals("商户信息下载失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(PubString.downloadParamSuccess);
        // Nothing was saved, so the terminal id parameter stays empty.
        assertEquals("", param(0, 0));
    }

    // J3 + J4 (old version): set the terminal id, then sync the parameters
    @Test
    public void setTerminalIdThenSyncParameters() {
        // Version 1 selects the old-version settings, where the terminal id is typed in and
        // parameters are synced in a separate step.
        prefs.putKey("version", "1");
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.ll_tid).performClick();
        // Peeking leaves the intent queued, so next can still take it; the peeked intent is kept
        // so the dialog's result can be handed back against it.
        Intent dialogIntent = shadowOf(setting).peekNextStartedActivityForResult().intent;
        SettingDialogActivity dialog = next(setting, SettingDialogActivity.class);
        EditText value = (EditText) dialog.findViewById(R.id.editvalue);

        // Seven digits are refused with a toast and the dialog stays open; eight digits are
        // accepted.
        value.setText("1234567");
        dialog.findViewById(R.id.btn_queding).performClick();
        assertEquals("输入有误， 请重新输入!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        value.setText("12345678");
        dialog.findViewById(R.id.btn_queding).performClick();
        assertTrue(dialog.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the dialog's
        // result code and intent are delivered to SettingActivity by hand.
        shadowOf(setting).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("12345678", param(0, 0));
        // Setting a new terminal id is expected to reset the port to 0 and the STAN to 000001
        // until the parameters are synced.
        assertEquals("0", param(1, 1));
        assertEquals("000001", param(2, 0));

        // Sync downloads the terminal again; the test waits for the completion toast, then expects
        // the host address, port and proxy to be replaced.
        setting.findViewById(R.id.ll_sync).performClick();
        assertTrue(StandIns.await(() -> "商户信息下载完成！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("127.0.0.1", param(1, 0));
        assertEquals(String.valueOf(s.posHost.port()), param(1, 1));
        assertEquals(PubString.PROXY.PROXY_HRT, PubString.currentProxy);
    }

    /** 移动POS类型 → the type at this index → 确定 (the app then restarts itself). */
    private static void chooseReaderType(SettingActivity setting, int index) {
        // The type list is an AlertDialog; clicking an item selects it, and only the positive
        // button applies the choice.
        setting.findViewById(R.id.ll_pos_type).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the restart intent is
        // cleared.
        ShadowLooper.idleMainLooper();
        // Dropping the restart's intent keeps the next call to next from taking it, since that
        // call expects the bind screen.
        shadowOf(setting).clearNextStartedActivities();
    }

    // J14: the reader type chosen is the device used (index 0 = audio, 1 = M35); the old reader's
    // binding does not carry over to the new one
    @Test
    public void choosingTheAudioReaderSwitchesTheDevice() {
        SettingActivity setting = openSettings();
        chooseReaderType(setting, 0);

        // Index 0 stores POSTYPE 0, makes mposConnect an ItronAudioConnectMethod, and sets the
        // current device and its label to the audio type.
        assertEquals("0", prefs.getKey(PubString.POSTYPE));
        assertTrue(PubString.mposConnect instanceof ItronAudioConnectMethod);
        assertEquals(PubString.DEVICE.ITRON_AUDIO, PubString.currentDevice);
        assertEquals(PubString.type[0], ((android.widget.TextView) setting.findViewById(R.id.text_pos_type)).getText().toString());

        // the audio reader, plugged in, is bound; then the M35 is chosen and bound: it is searched for
        PubString.AUDIO_CONNECT = true;
        // With AUDIO_CONNECT set, the audio bind screen finishes without showing a list.
        setting.findViewById(R.id.ll_bind_m35).performClick();
        ProxySignInActivity audio = next(setting, ProxySignInActivity.class);
        assertTrue(StandIns.await(audio::isFinishing));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        chooseReaderType(setting, 1);
        // After switching to index 1, the bind screen must list a reader and stay open, so the
        // audio binding was not reused for the M35.
        setting.findViewById(R.id.ll_bind_m35).performClick();
        ProxySignInActivity m35 = next(setting, ProxySignInActivity.class);
        ListView list = (ListView) m35.findViewById(R.id.listview);
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1));
        assertFalse(m35.isFinishing());
    }

    // the reader made again after its first screen is gone holds no screen in its static fields
    @Test
    public void readerMadeAgainHoldsNoScreenThatIsGone() throws Exception {
        // The first reader takes a short-lived activity as its context; that reader is then closed
        // and the activity destroyed.
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        HYBConnectMethod.getInstance(first.get()).initController();
        HYBConnectMethod.getInstance(app).onDestroy(); // the mPOS tab closes the reader with its screen
        first.destroy();
        // getInstance after onDestroy creates the reader again, this time with a second activity.
        HYBConnectMethod.getInstance(Robolectric.setupActivity(FragmentActivity.class)).initController();

        // Neither static context field may still hold an Activity, since that would keep a
        // destroyed screen reachable.
        for (String f : new String[] {"mcontext", "serviceContext"}) {
            Field field = HYBConnectMethod.class.getDeclaredField(f);
            field.setAccessible(true);
            assertFalse(field.get(null) instanceof Activity);
        }
    }

    // J13: test the audio reader (its SN is read)
    @Test
    public void audioReaderTestReadsItsSn() {
        // POSTYPE 0 selects the audio reader, and AUDIO_CONNECT marks it plugged in before the
        // test item is clicked.
        prefs.putKey(PubString.POSTYPE, "0");
        SettingActivity setting = openSettings();
        PubString.AUDIO_CONNECT = true;
        setting.findViewById(R.id.ll_audio_test).performClick();
        assertTrue(StandIns.await(() -> "测试成功，可正常使用!".equals(ShadowToast.getTextOfLatestToast())));
    }

    // J12: download the IC parameters into the reader
    @Test
    public void icParametersAreLoadedIntoTheReader() {
        prefs.putKey(PubString.POSTYPE, "0");
        SettingActivity setting = openSettings();
        PubString.AUDIO_CONNECT = true;
        // downloadParamSuccess is set so the item proceeds as for a bound reader;
        // icParametersNeedABoundReader checks the case without it.
        PubString.downloadParamSuccess = true;
        setting.findViewById(R.id.ll_card_param_download).performClick();
        assertTrue(StandIns.await(() -> "IC卡参数下载成功".equals(ShadowToast.getTextOfLatestToast())));
        // Each public key from getCardParam and each AID from getAIDParam must reach the reader,
        // one for one.
        assertEquals(PubString.getCardParam().length, ReaderDevice.get().pubKeys.size());
        assertEquals(PubString.getAIDParam().length, ReaderDevice.get().aids.size());
    }

    // J12: no IC parameter download without a bound reader
    @Test
    public void icParametersNeedABoundReader() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.ll_card_param_download).performClick();
        // Without binding, the item only shows the BIND_POS toast.
        assertEquals(PubString.BIND_POS, ShadowToast.getTextOfLatestToast());
    }

    // J11: upload the sales slips; the folders are empty afterwards
    @Test
    public void salesSlipsAreUploadedAndRemoved() {
        // initSdcard prepares picFolder and objFolder before anything is saved into them.
        UplodUtil.initSdcard(app);
        T_TRANS_OBJECT sale = new T_TRANS_OBJECT();
        sale.iTxnType = 1;
        sale.lTxnAmt = 1250;
        sale.lInvNum = 7;
        sale.lBatchNum = 1;
        sale.szPAN = "6222021234567890123";
        sale.szMID = MID;
        sale.szTID = "12345678";
        sale.szTxnDate = "1216";
        sale.szTxnTime = "101500";
        // The picture and the object are saved under the same name, 000007, which is also the
        // trace number the uploaded slip reports.
        UplodUtil.savePic(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), "000007");
        UplodUtil.writeObjectToSDcard(sale, "000007");

        SettingActivity setting = openSettings();
        setting.findViewById(R.id.ll_card_name).performClick();
        assertTrue(StandIns.await(() -> "上传完毕".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject slip = s.backend.list("mposSlips").get(0).getAsJsonObject();
        // lTxnAmt 1250 is in cents and uploads as 12.50; iTxnType 1 uploads as the text 消费.
        assertEquals("12.50", slip.get("amount").getAsString());
        assertEquals("000007", slip.get("traceNo").getAsString());
        assertEquals("消费", slip.get("txnType").getAsString());
        // Both folders must be empty once the upload is done.
        assertEquals(0, new File(UplodUtil.picFolder).list().length);
        assertEquals(0, new File(UplodUtil.objFolder).list().length);
    }

    // J15: the counters are pushed to the terminal registry
    @Test
    public void countersArePushedToTheServer() {
        // Stores the terminal id and the three group 2 counters: STAN 000042, batch 000003 and
        // invoice 000017.
        PubString.savaParamValue(app, 0, 0, "12345678");
        PubString.savaParamValue(app, 2, 0, "000042");
        PubString.savaParamValue(app, 2, 1, "000003");
        PubString.savaParamValue(app, 2, 2, "000017");
        PubString.updateMposParam(app);
        // updateMposParam works in the background, so the test waits for the invoice counter to
        // arrive before checking the STAN (transFlowNo) and batch (batachNo).
        assertTrue(StandIns.await(() -> "000017".equals(terminal().get("invNum").getAsString())));
        assertEquals("000042", terminal().get("transFlowNo").getAsString());
        assertEquals("000003", terminal().get("batachNo").getAsString());
    }

    // J17: the SN is taken from the reader chosen (UplodSnActivity)
    @Test
    public void readerChosenForTheSnIsRemembered() {
        openSettings();
        // openSettings only prepares the reader here; the SN screen is built directly.
        UplodSnActivity sn = Robolectric.buildActivity(UplodSnActivity.class).setup().get();
        ListView list = (ListView) sn.findViewById(R.id.listview);
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).performItemClick(0);
        assertTrue(StandIns.await(sn::isFinishing));
        assertEquals("M35-12345678", prefs.getKey("bluetoothName"));
    }
}
