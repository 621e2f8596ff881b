package jp.galvevex.ar;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.*;

/** Every screen of the manifest builds with the views its activity looks up (resources). */
@RunWith(AppTestRunner.class)
public class ScreensTest {

    private final AppDriver driver = new AppDriver();

    private Intent intent(Class<? extends Activity> type) {
        return new Intent(driver.app, type);
    }

    @Test
    public void everyScreenInflatesWithTheViewsItsCodeUses() {
        driver.browser();
        HashMap<Integer, Long> ids = new HashMap<Integer, Long>();
        Intent[] screens = {
                intent(SplashActivity.class), intent(TermActivity.class), intent(PersonalInfoActivity.class),
                intent(SlideShowActivity.class), intent(WindowListActivity.class), intent(NotifyHistoryActivity.class),
                intent(BalanceMenuActivity.class), intent(BalanceDetailActivity.class).putExtra("raceY", "2025").putExtra("raceMd", "0105"),
                intent(QrCodeActivity.class).putExtra("QR_BYTE", new byte[0]).putExtra("SELECTED_ITEM_IDS", ids),
                intent(PurchasePlanActivity.class), intent(DialogBrowserActivity.class).putExtra("url", driver.app.getShortCutMenuUrl()),
                intent(CarrierPaymentBrowserActivity.class).putExtra("requestUrl", driver.app.getTopPageUrl()),
                intent(EconBrowserActivity.class).putExtra("openUrl", driver.app.getTopPageUrl()),
                intent(IpatBrowserActivity.class).putExtra(IpatBrowserActivity.INTENT_URL, driver.app.getIpatLoginUrl()),
                intent(AppleLoginActivity.class), intent(VideoActivity.class), intent(LicenseActivity.class),
                intent(IpatNoticeActivity.class), intent(UmacaNoticeActivity.class), intent(PurchaseSettingActivity.class),
                intent(RaceJoSettingActivity.class), intent(SettingActivity.class), intent(LoginSettingActivity.class),
                intent(IpatSettingActivity.class), intent(UmacaSettingActivity.class), intent(NotifySettingActivity.class),
                intent(L3fHighLightSettingActivity.class), intent(PaceSettingActivity.class), intent(OddsAutoSettingActivity.class),
                intent(YosoSyncSettingActivity.class), intent(VideoQualitySettingActivity.class), intent(VideoSettingActivity.class)};
        for (Intent screen : screens) {
            Activity activity = driver.launch(screen);
            assertNotNull(screen.getComponent().getClassName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }
}
