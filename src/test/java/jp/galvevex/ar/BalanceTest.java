/*
 * Robolectric tests that drive the balance screens through AppDriver against the stub backend.
 * syncedBalance logs a member in and gives them one server-side bet for today. It then opens the
 * balance menu from the browser, confirms the fetch and waits for a single day row. openDay opens
 * that row's detail screen. The tests check the synced amount, a race payout, that a deletion
 * reaches the server, and the CSV attachment in the mail export.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.BalanceDetailActivity;
import jp.galvevex.ar.activity.BalanceMenuActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.dao.BalanceDao;
import stubserver.BackendStubServer;

/** Balance screens, balance sync with the server and race results paying out. */
@RunWith(AppTestRunner.class)
public class BalanceTest {

    /**
     * The stub server is shared by every test in the JVM, so each test uses its own account id
     * (balance1 to balance4) to keep its server rows apart.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Built from the device clock, so the bet, the race and the CSV name fall on the day the app
     * treats as today. y and md split it into 4 and 4 characters.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private final String y = today.substring(0, 4);
    private final String md = today.substring(4);

    /** A member whose server-side balance holds a win bet on horse 3 (100 yen) in today's 11th race at course 06. */
    private BalanceMenuActivity syncedBalance(String id) {
        driver.member(id, "pw");
        driver.server.addBalance(id, y, md, "06", "01", "02", "11", "1", "3", 100);
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "収支");
        BalanceMenuActivity menu = (BalanceMenuActivity) driver.next(2000);
        // The fetch button is tapped only after the menu's loading dialog has closed.
        driver.await(() -> !AppDriver.loading(), 5000);
        menu.findViewById(R.id.btnGetBalanceMenu).performClick();
        // Confirms the fetch dialog, which starts the balance sync.
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        ListView days = menu.findViewById(R.id.balanceListView);
        // The server holds one bet, so a finished sync shows exactly one day row.
        assertTrue(driver.await(() -> days.getAdapter() != null && days.getAdapter().getCount() == 1 && !AppDriver.loading(), 10000));
        return menu;
    }

    private BalanceDetailActivity openDay(BalanceMenuActivity menu) {
        ListView days = menu.findViewById(R.id.balanceListView);
        days.performItemClick(null, 0, 0);
        BalanceDetailActivity detail = (BalanceDetailActivity) driver.next(2000);
        ListView rows = detail.findViewById(R.id.balanceDetailList);
        // The detail is ready once its adapter is set and no progress dialog shows.
        assertTrue(driver.await(() -> rows.getAdapter() != null && !AppDriver.loading(), 10000));
        return detail;
    }

    @Test
    public void balanceSyncBringsTheServersRowsToTheDayList() {
        BalanceMenuActivity menu = syncedBalance("balance1");
        ListView days = menu.findViewById(R.id.balanceListView);
        android.view.View row = days.getAdapter().getView(0, null, days);
        // Thousands separators are stripped, so the check does not depend on how the amount is
        // formatted.
        assertEquals("100", ((TextView) row.findViewById(R.id.money)).getText().toString().replace(",", ""));
        assertEquals(1, new BalanceDao(driver.app).getSum().size());
    }

    @Test
    public void raceResultPaysTheWinningBet() {
        // The race, its runner, odds and a payout of 450 on horse "03" are added before the member
        // opens the balance, so the result is on the server when the detail loads.
        BackendStubServer.Race race = driver.server.addRace(y, md, "06", "01", "02", "11");
        race.runners.add(new String[] {"2", "3", "2021104567", "テストホース"});
        race.odds("otaf", "3,45,null,null,null,null");
        race.payout(1, "03", "450");
        BalanceMenuActivity menu = syncedBalance("balance2");
        // The detail is opened, closed and opened again, and the payout total is read from the
        // second opening.
        BalanceDetailActivity first = openDay(menu);
        first.findViewById(R.id.btnDetailReturn).performClick();
        BalanceDetailActivity detail = openDay(menu);
        assertEquals("450", ((TextView) detail.findViewById(R.id.balTotalPayout)).getText().toString());
    }

    @Test
    public void deletingARowSendsTheDeletionToTheServer() {
        BalanceMenuActivity menu = syncedBalance("balance3");
        BalanceDetailActivity detail = openDay(menu);
        detail.findViewById(R.id.btnDeleteBaDetail).performClick();
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 全て削除
        BackendStubServer.Account account = driver.server.account("balance3");
        // The deletion reaches the server in the background, so the test polls the account's only
        // balance row until its deleteFlg is "1".
        assertTrue(driver.await(() -> "1".equals(account.balances.values().iterator().next().optString("deleteFlg")), 10000));
        assertTrue(new BalanceDao(driver.app).getSum().isEmpty());
    }

    @Test
    public void mailExportAttachesTheDaysCsvThroughTheFileProvider() {
        BalanceMenuActivity menu = syncedBalance("balance4");
        BalanceDetailActivity detail = openDay(menu);
        // Media and storage permissions are granted only now, just before the mail button is
        // tapped.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.btnMail).performClick();
        assertTrue(driver.await(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000));
        Intent mail = shadowOf(detail).getNextStartedActivity();
        // A chooser wraps the mail intent, which is taken out of EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        Uri csv = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is attached as a content URI from the app's file provider, not as a file path,
        // and is named after today's date.
        assertEquals("content", csv.getScheme());
        assertEquals("jp.galvevex.ar.fileprovider", csv.getAuthority());
        assertTrue(csv.getPath().endsWith("/balance/" + today + ".csv"));
    }
}
