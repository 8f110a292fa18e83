package DorroVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydetia.pos.data.T_TRANS_OBJECT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mPOS store (tb_transaction) as the sale, void, lookup and settlement screens use it. */
@RunWith(RobolectricTestRunner.class)
public class MposStoreTest {
    private static final String MID = "864100000000001";

    private DatabseDao sale(DatabseDao dao, String tid, int stan, int amt, int inv) {
        dao.addInfoDao("6222021234567890123", 1, MID, tid, 1, stan, "0315101530", "000000100001", "300001",
                amt, inv, 0, "TEST DEBIT", "28/12", "", "");
        return dao;
    }

    @Test
    public void saleIsFoundByInvoiceAndAVoidMarksIt() {
        DatabseDao dao = sale(new DatabseDao(RuntimeEnvironment.getApplication()), "12345678", 7, 1250, 3);
        T_TRANS_OBJECT row = new T_TRANS_OBJECT();
        String slip = dao.getInfoByStanNum(3, MID, "12345678", row);

        assertTrue(slip.contains("金额： RMB 12.50"));
        assertEquals(7, row.lSTAN);
        assertEquals("0315", row.szTxnDate);
        assertEquals("101530", row.szTxnTime);
        assertEquals(1, dao.QueryVoidAllInfo(MID, "12345678").size());
        dao.UpdateInfoDao(1, 3);
        assertTrue(dao.QueryVoidAllInfo(MID, "12345678").isEmpty());
        assertEquals("", dao.getInfoByStanNum(3, MID, "87654321", null)); // another terminal's lookup
    }

    @Test
    public void aSaleWhoseStanEqualsAStoredInvoiceIsStillStored() {
        DatabseDao dao = sale(new DatabseDao(RuntimeEnvironment.getApplication()), "12345678", 1, 100, 5);
        sale(dao, "12345678", 5, 200, 6);

        assertEquals(2, dao.QueryAllInfo().size());
    }

    @Test
    public void totalsAndDeleteGoByTerminal() {
        DatabseDao dao = sale(new DatabseDao(RuntimeEnvironment.getApplication()), "12345678", 1, 1250, 1);
        sale(dao, "12345678", 2, 300, 2);
        sale(dao, "87654321", 3, 999, 3);
        dao.addInfoDao("6222021234567890123", 2, MID, "12345678", 1, 4, "0315101600", "000000100004", "300004",
                300, 4, 0, "TEST DEBIT", "28/12", "", "");

        assertEquals(1550, dao.sum(1, MID, "12345678"));
        assertEquals(2, dao.count(1, MID, "12345678"));
        assertEquals(1, dao.count(2, MID, "12345678"));
        dao.DeleteInfoDao(MID, "12345678");
        assertEquals(0, dao.count(1, MID, "12345678"));
        assertEquals(1, dao.QueryAllInfo().size());
    }
}
