/*
 * Drives the purchase plan end to end through AppDriver. The page's JavaScript bridge adds bets as
 * JSON built by the bet and bundle helpers. The plan screen turns the selected rows into a voting
 * QR, and the QR screen adds them to the balance kept by the stub backend. votingQr and
 * addToTheBalance are meant to be chained: the second takes the activity the first returns.
 * Assertions read the plan back through PurchaseDao on the app context, so each step is checked
 * against what is stored and not only against what is shown.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import jp.galvevex.ar.activity.BalanceDetailActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.PurchasePlanActivity;
import jp.galvevex.ar.activity.QrCodeActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import stubserver.BackendStubServer;

/** Bets added to the purchase plan from the page, the plan and its voting QR, and adding it to the balance. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Uses the fixed day 20250105, which the other overload splits into race_y 2025 and race_md
     * 0105.
     */
    private static String bet(String selects, String bundle) {
        return bet("20250105", selects, bundle);
    }

    /**
     * day must have at least four characters or substring throws; for 20250105 it gives 2025 and
     * 0105. selects is pasted unquoted inside the select array, so an empty string gives an empty
     * array, and bundle must itself be valid JSON.
     */
    private static String bet(String day, String selects, String bundle) {
        return "{\"race_y\":\"" + day.substring(0, 4) + "\",\"race_md\":\"" + day.substring(4) + "\",\"race_jo_cd\":\"06\","
                + "\"race_no\":\"11\",\"race_kai\":\"01\",\"race_hi\":\"02\",\"yobi_cd\":\"2\",\"select\":[" + selects + "],\"bundle\":" + bundle + "}";
    }

    /** On the plan, the user picks its bets and makes the voting QR. */
    private Activity votingQr(Activity plan) {
        ListView rows = plan.findViewById(R.id.purchasePlanList);
        // Clicking each row selects it, so every bet on the plan goes into the QR.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            rows.performItemClick(null, i, i);
        }
        plan.findViewById(R.id.btnCreateQrCode).performClick();
        Activity qr = driver.next(2000);
        assertTrue(qr instanceof QrCodeActivity);
        return qr;
    }

    /** On the voting QR, the user adds its bets to the balance and removes them from the plan. */
    private void addToTheBalance(Activity qr) {
        // The add button is tapped only once the list has an adapter, which shows the screen has
        // loaded its bets.
        assertTrue(driver.await(() -> ((ListView) qr.findViewById(R.id.purchase_listview)).getAdapter() != null, 5000));
        qr.findViewById(R.id.add_balance_button).performClick();
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 追加
        // The result dialog comes up asynchronously, so the test waits for its text before
        // answering it.
        assertTrue(driver.await(() -> AppDriver.dialog() != null && AppDriver.dialogText().contains("収支に追加しました"), 5000));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 削除
        // Answering the second dialog closes the QR screen, and callers rely on that before they
        // read the balance or the plan.
        assertTrue(driver.await(qr::isFinishing, 5000));
    }

    /**
     * count and box are inserted raw, so callers pass a number and an already quoted string, as in
     * bundle("4", "2", "3", "\"3,5,7\"").
     */
    private static String bundle(String shikibetsu, String houshiki, String count, String box) {
        return "{\"shikibetsu\":\"" + shikibetsu + "\",\"houshiki\":\"" + houshiki + "\",\"count\":" + count + ",\"box\":" + box
                + ",\"douwaku\":null,\"form1\":null,\"form2\":null,\"form3\":null,\"jiku1\":null,\"jiku2\":null,"
                + "\"tyaku1\":null,\"tyaku2\":null,\"tyaku3\":null,\"aite\":null}";
    }

    /**
     * bundle("null", ...) quotes shikibetsu and houshiki as the string "null"; the replace turns
     * them into JSON null, so every field of NO_BUNDLE is null.
     */
    private static final String NO_BUNDLE = bundle("null", "null", "null", "null").replace("\"null\"", "null");

    @Test
    public void singlePicksAndABoxAreAddedToThePlan() {
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.addPurchase("0", bet("{\"shikibetsu\":\"1\",\"uma\":\"3\",\"uma_kumi\":null},"
                + "{\"shikibetsu\":\"4\",\"uma\":null,\"uma_kumi\":\"3-5\"}", NO_BUNDLE));
        // The dialog is already up when addPurchase returns, so no wait is needed before reading
        // its text.
        assertTrue(AppDriver.dialogText().contains("購入シミュレーションに追加しました"));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // A second tap within a second is ignored.
        page.addPurchase("0", bet("{\"shikibetsu\":\"1\",\"uma\":\"8\",\"uma_kumi\":null}", NO_BUNDLE));
        // Still two rows, both from the first call's two selects, because the second call was
        // dropped.
        assertEquals(2, new PurchaseDao(driver.app).getAll().size());
        // Moves the clock one second forward so the next add is not swallowed by the same guard.
        driver.later(1000);

        // With an empty select and a filled bundle, the bridge offers a choice list instead of
        // adding at once; item 0 is the box row.
        page.addPurchase("2", bet("", bundle("4", "2", "3", "\"3,5,7\"")));
        ListView choices = (ListView) shadowOf(AppDriver.dialog()).getView();
        assertEquals("馬連ﾎﾞｯｸｽを追加", ((java.util.Map<?, ?>) choices.getAdapter().getItem(0)).get("title"));
        choices.performItemClick(null, 0, 0);
        // Runs the add started by the click before the plan is read.
        driver.idle();

        List<PurchaseDto> plan = new PurchaseDao(driver.app).getAll();
        // Rows come back in the order they were added: the single pick 3, then 3-5 with 5 as
        // mark2, then the box with count 3 as its childCount.
        assertEquals(3, plan.size());
        assertEquals("3", plan.get(0).mark1);
        assertEquals("5", plan.get(1).mark2);
        assertEquals("2", plan.get(2).houshiki);
        assertEquals(3, plan.get(2).childCount);
        // The box, added by a later call, shares the purchaseHistoryId of the first call's row.
        assertEquals(plan.get(0).purchaseHistoryId, plan.get(2).purchaseHistoryId);
    }

    @Test
    public void addingNothingAsksToSelectABet() {
        driver.browser();
        AppDriver.bridge(driver.app.getActiveView()).addPurchase("0", bet("", NO_BUNDLE));
        assertEquals("買い目を選択してください", shadowOf(AppDriver.dialog()).getMessage().toString());
        assertTrue(new PurchaseDao(driver.app).getAll().isEmpty());
    }

    @Test
    public void planMakesAVotingQrAndAddsItsBetsToTheBalance() throws Exception {
        driver.member("purchase1", "pw");
        BrowserActivity browser = driver.browser();
        AppDriver.bridge(driver.app.getActiveView()).addPurchase("0",
                bet("{\"shikibetsu\":\"1\",\"uma\":\"3\",\"uma_kumi\":null}", NO_BUNDLE));
        // The add dialog's negative button goes to the plan screen instead of only closing.
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE); // 購入予定へ
        Activity plan = driver.next(2000);
        assertTrue(plan instanceof PurchasePlanActivity);
        ListView rows = plan.findViewById(R.id.purchasePlanList);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("単勝 3"));
        Activity qr = votingQr(plan);

        // The QR arrives as PNG bytes in the intent and is decoded back to text with ZXing.
        byte[] png = qr.getIntent().getByteArrayExtra("QR_BYTE");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // PURE_BARCODE tells the reader that the image holds only the code, with nothing around it
        // to search through.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // Strips every non-digit from the created date so it can be compared with the digits in
        // the QR text after its two-character prefix 11.
        String created = qr.getIntent().getStringExtra("CREATED_DATE").replaceAll("[^0-9]", "");
        assertTrue(text, text.startsWith("11" + created));
        // substring(2, 16) takes the 14 digits after 11 and parses them back to the moment the QR
        // was made.
        java.util.Date made = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse(text.substring(2, 16));
        // Rebuilding the text from the stored plan with that same moment must match the decoded
        // text exactly, so the test checks the content without restating the format.
        assertEquals(new jp.galvevex.ar.util.QRCodeMaker().createQRCode(
                new java.util.ArrayList<PurchaseDto>(new PurchaseDao(driver.app).getAll()), 1, made), text);
        // One single-pick row on the plan totals 100.
        assertEquals(100, qr.getIntent().getIntExtra("TOTAL_MONEY", 0));

        addToTheBalance(qr);
        // The bets land in the stub server's account, and the second dialog empties the plan.
        assertEquals(1, driver.server.account("purchase1").balances.size());
        assertTrue(new PurchaseDao(driver.app).getAll().isEmpty());
    }

    /** The user opens the balance of the day from the footer's 収支; the day's screen once its race data is in. */
    private BalanceDetailActivity balanceOfTheDay(BrowserActivity browser) {
        driver.tapText(browser, "収支");
        Activity menu = driver.next(2000);
        ListView days = menu.findViewById(R.id.balanceListView);
        // Waits for the single day row and for loading to end, so the click does not land on a
        // list that is still filling.
        assertTrue(driver.await(() -> days.getAdapter() != null && days.getAdapter().getCount() == 1 && !AppDriver.loading(), 10000));
        days.performItemClick(null, 0, 0);
        BalanceDetailActivity detail = (BalanceDetailActivity) driver.next(2000);
        // The detail list needs its adapter and loading must be over before the totals are read.
        assertTrue(driver.await(() -> ((ListView) detail.findViewById(R.id.balanceDetailList)).getAdapter() != null && !AppDriver.loading(), 10000));
        return detail;
    }

    @Test
    public void theRacesOddsPayTheBalancesBetsAndReachABetAddedLater() {
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // The race is dated today so that it appears in the balance list; its odds rows cover the
        // pairs of 3, 5 and 7 and two orders of 3, 5 and 7.
        BackendStubServer.Race race = driver.server.addRace(today.substring(0, 4), today.substring(4), "06", "01", "02", "11")
                .odds("ouwi", "3,5,123,null,null,null,null").odds("ouwi", "3,7,234,null,null,null,null")
                .odds("ouwi", "5,7,345,null,null,null,null").odds("ou3t", "03,05,07,9876,1").odds("ou3t", "07,05,03,5432,2");
        // harai stays "0" for the first visit to the balance, before any payout exists.
        race.harai = "0";
        driver.member("purchase2", "pw");
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.addPurchase("0", bet(today, "{\"shikibetsu\":\"8\",\"uma\":null,\"uma_kumi\":\"3-5-7\"}", NO_BUNDLE));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        driver.later(1000);
        // After the one-second guard, the box of 3, 5 and 7 goes in through the choice list,
        // giving two rows on the plan.
        page.addPurchase("2", bet(today, "", bundle("4", "2", "3", "\"3,5,7\"")));
        ((ListView) shadowOf(AppDriver.dialog()).getView()).performItemClick(null, 0, 0);
        driver.idle();
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE); // 購入予定へ
        addToTheBalance(votingQr(driver.next(2000)));

        // The day's screen fetches the odds before the race; opened again after the result, the box's hit combination is paid.
        balanceOfTheDay(browser).findViewById(R.id.btnDetailReturn).performClick();
        // The payouts are set, and harai is set to "1", only after the first visit, so the second
        // visit is the one that sees the result.
        race.payout(4, "0305", "1230").payout(8, "030507", "98760").harai = "1";
        BalanceDetailActivity detail = balanceOfTheDay(browser);
        // 1230 for the pair 0305 out of the box plus 98760 for the pick 030507 gives 99990; commas
        // are stripped from the shown total first.
        assertEquals("99990", ((TextView) detail.findViewById(R.id.balTotalPayout)).getText().toString().replace(",", ""));

        driver.later(1000);
        // A bet added later on 7-5-3 takes its odds from the row 07,05,03,5432 and stores them as
        // 543.2, so the odds fetched for the race also reach bets added afterwards.
        page.addPurchase("0", bet(today, "{\"shikibetsu\":\"8\",\"uma\":null,\"uma_kumi\":\"7-5-3\"}", NO_BUNDLE));
        assertEquals("543.2", new PurchaseDao(driver.app).getAll().get(0).stringOdds);
    }
}
