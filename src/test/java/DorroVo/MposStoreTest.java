/*
 * Robolectric test that stores two sales through one DatabseDao and checks that QueryAllInfo
 * returns both rows.
 */
package DorroVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mPOS store (tb_transaction) as the sale, void, lookup and settlement screens use it. */
@RunWith(RobolectricTestRunner.class)
public class MposStoreTest {
    private static final String MID = "864100000000001";

    /**
     * Adds one sale with fixed card and merchant data; only the terminal id, stan, amount and
     * invoice vary, and the same dao is returned so calls can chain.
     */
    private DatabseDao sale(DatabseDao dao, String tid, int stan, int amt, int inv) {
        dao.addInfoDao("6222021234567890123", 1, MID, tid, 1, stan, "0315101530", "000000100001", "300001",
                amt, inv, 0, "TEST DEBIT", "28/12", "", "");
        return dao;
    }

    @Test
    public void aSaleWhoseStanEqualsAStoredInvoiceIsStillStored() {
        DatabseDao dao = sale(new DatabseDao(RuntimeEnvironment.getApplication()), "12345678", 1, 100, 5);
        // The stan 5 here equals the first sale's invoice 5, so the two rows share one number
        // across different fields and both must still be kept.
        sale(dao, "12345678", 5, 200, 6);

        assertEquals(2, dao.QueryAllInfo().size());
    }
}
