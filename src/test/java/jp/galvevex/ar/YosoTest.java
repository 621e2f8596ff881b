/*
 * Checks prediction marks that the page sets and reads through the JavaScript bridge, and their
 * upload to and download from the stub server. Every race JSON comes from race() for today, venue
 * 06, race 11. The marks helper reads the pair 3-5 through MAPPING, which ties the two horse
 * numbers to uma 03 and 05. Marks come back joined by a hyphen, first horse first, and an unmarked
 * horse reads 0.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.dao.YosoDao;
import stubserver.BackendStubServer;

/** Prediction marks from the page and their sync with the server. */
@RunWith(AppTestRunner.class)
public class YosoTest {

    private final AppDriver driver = new AppDriver();
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    private String race(String extra) {
        // Splits the yyyyMMdd date into race_y (first four digits) and race_md (month and day).
        return "{\"race_y\":\"" + today.substring(0, 4) + "\",\"race_md\":\"" + today.substring(4) + "\",\"race_jo_cd\":\"06\","
                + "\"race_no\":\"11\",\"race_kai\":\"01\",\"race_hi\":\"02\"," + extra + "}";
    }

    private static final String MAPPING = "\"mapping\":[{\"horse_no\":\"2019101234\",\"uma\":\"03\"},{\"horse_no\":\"2019105678\",\"uma\":\"05\"}]";

    private String marks(JavaScriptEntryPoint page) {
        return page.getYoso(race("\"horse_no\":null,\"uma\":null,\"uma_kumi\":\"3-5\"," + MAPPING));
    }

    @Test
    public void marksSetFromThePageAreStoredAndReadBack() {
        driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.setYoso(race("\"horse_no\":\"2019101234\",\"uma\":\"3\",\"yoso\":\"1\"," + MAPPING));
        page.setYoso(race("\"horse_no\":null,\"uma\":\"5\",\"yoso\":\"4\"," + MAPPING));
        // Mark 1 was set by horse number and mark 4 by uma alone, and both are found for the pair.
        assertEquals("1-4", marks(page));
        // Zero-padded uma numbers give the same result.
        assertEquals("1-4", page.getYoso(race("\"horse_no\":null,\"uma\":null,\"uma_kumi\":\"03-05\"," + MAPPING)));
        // A local change leaves the not-synchronized flag at 1.
        assertEquals("1", new YosoDao(driver.app).getNotSynchronizedFlg());

        // A mark outside 0-7 is refused and the stored one stays.
        page.setYoso(race("\"horse_no\":\"2019101234\",\"uma\":\"3\",\"yoso\":\"9\"," + MAPPING));
        assertEquals("1-4", marks(page));
    }

    @Test
    public void syncedMarksComeBackAfterTheLocalStoreIsCleared() {
        driver.member("yoso1", "pw");
        driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.setYoso(race("\"horse_no\":\"2019101234\",\"uma\":\"3\",\"yoso\":\"2\"," + MAPPING));
        page.yosoSync("{\"syncKbn\":\"0\",\"systemDate\":\"\",\"userKbn\":\"1\"}");
        BackendStubServer.Account account = driver.server.account("yoso1");
        // syncKbn 0 uploads: the account must hold one mark and the flag must drop to 0.
        assertTrue(driver.await(() -> account.marks.size() == 1 && "0".equals(new YosoDao(driver.app).getNotSynchronizedFlg()), 5000));

        String tomorrow = jp.galvevex.ar.util.DateUtil.getAfterNDays(today, 1);
        new YosoDao(driver.app).deleteRecord(tomorrow.substring(0, 4), tomorrow.substring(4));
        // The test requires that deleting by tomorrow's year and month-day clears today's marks.
        assertEquals("0-0", marks(page));
        // syncKbn 1 with today's systemDate downloads, and only horse 3's uploaded mark 2 comes
        // back.
        page.yosoSync("{\"syncKbn\":\"1\",\"systemDate\":\"" + today + "\",\"userKbn\":\"1\"}");
        assertTrue(driver.await(() -> "2-0".equals(marks(page)), 5000));
    }

    @Test
    public void yosoBalanceSyncAlsoFetchesTheBalance() {
        driver.member("yoso2", "pw");
        driver.browser();
        // Counted first so that only a balance request made after yosoBalanceSync ends the wait.
        int before = driver.server.requests("/ArKeiba/AUBLA1001.do").size();
        AppDriver.bridge(driver.app.getActiveView()).yosoBalanceSync();
        assertTrue(driver.await(() -> driver.server.requests("/ArKeiba/AUBLA1001.do").size() > before, 5000));
        assertFalse(driver.server.requests("/ArKeiba/AUYOS1001.do").isEmpty());
    }
}
