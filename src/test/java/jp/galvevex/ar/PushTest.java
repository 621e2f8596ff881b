/*
 * Exercises push notifications against the stub backend. A FCMMessagingService built by
 * Robolectric is fed a message or a new token directly. The tests then check the notification that
 * is posted, where tapping it leads, and the push flag and token the stub account ends up with.
 * Preferences written through PreferencesUtil and the page's bridge calls are the other inputs, so
 * each test sets them before the action it checks.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.NotifyHistoryActivity;
import jp.galvevex.ar.activity.NotifySettingActivity;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.push.fcm.FCMMessagingService;
import jp.galvevex.ar.util.PreferencesUtil;
import stubserver.BackendStubServer;

/** Push registration, receiving a push, its history and settings. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own driver and stub server
     * state.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void aPushShowsANotificationThatLeadsToTheHistory() {
        driver.member("push1", "pw");
        driver.idle();
        // The member has push notifications on.
        PreferencesUtil.setPreference(driver.app, PreferencesUtil.getResourseString(driver.app, R.string.KEY_MAJIN_SET_PUSH), "1");
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Gives the stub account one history row stamped now, with the day taken from its first
        // eight digits, so the history screen reached from the notification has exactly this entry
        // to list.
        driver.server.account("push1").history.add(new String[] {"1001", now, "1", "1", "レース結果", "中山11R 結果確定",
                "1着 3番", BackendStubServer.url("/ArKeiba/Rmnu0001Tran.do"), "06", now.substring(0, 8), "11", "1", "テスト記念", "1"});

        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "中山11R");
        data.put("message", "レース結果が確定しました");
        // onMessageReceived is called directly on a created service, with only title and message
        // in the data.
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = driver.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(driver.app.getString(R.string.NOTIFICATION_CHANNEL_ID), notification.getChannelId());
        // The notification title is the message's title with RaceInfo: in front.
        assertEquals("RaceInfo:中山11R", shadowOf(notification).getContentTitle().toString());

        // The tap intent targets the splash screen, which leads through the browser to the history
        // screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        driver.launch(tap);
        Activity browser = driver.next(10000);
        assertTrue(browser instanceof BrowserActivity);
        Activity history = driver.next(5000);
        assertTrue(history instanceof NotifyHistoryActivity);
        ListView rows = history.findViewById(R.id.notify_history);
        assertTrue(driver.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000));
        assertTrue(AppDriver.screen(history).contains("中山11R 結果確定"));
    }

    @Test
    public void loginANewTokenAndThePushStartLinkRegisterAtTheServer() {
        driver.member("push2", "pw");
        driver.browser();
        BackendStubServer.Account account = driver.server.account("push2");
        // Logging in alone leaves this account's pushFlg at "0".
        assertTrue(driver.await(() -> "0".equals(account.pushFlg), 5000));

        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-from-fcm");
        // The token is checked right after onNewToken returns without a wait, so registering it at
        // the server finishes within the call.
        assertEquals("token-from-fcm", account.pushToken);

        android.webkit.WebView page = driver.app.getActiveView();
        // Feeding the MajinStart.html link to the WebViewClient, as a tap on the link would, must
        // switch pushFlg to "1" and send the view to the Majin select URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, BackendStubServer.url("/android/MajinStart.html"));
        assertTrue(driver.await(() -> "1".equals(account.pushFlg) && driver.app.getMajinSelectUrl().equals(driver.activeUrl()), 5000));
    }

    @Test
    public void pushTurnedOnByThePageIsRegisteredAtTheNextLogin() {
        driver.browser();
        // The page turns push on before any member exists, and the bridge stores it as "1" in the
        // preferences.
        AppDriver.bridge(driver.app.getActiveView()).setNotifyStatus("{\"status\":\"1\"}");
        driver.idle();
        assertEquals("1", PreferencesUtil.getPreference(driver.app, PreferencesUtil.getResourseString(driver.app, R.string.KEY_MAJIN_SET_PUSH)));
        driver.member("push3", "pw");
        BackendStubServer.Account account = driver.server.account("push3");
        // That stored "1" is what the server receives for the member set up afterwards.
        assertTrue(driver.await(() -> "1".equals(account.pushFlg), 5000));
    }

    @Test
    public void pageOpensTheNotifySettings() {
        driver.browser();
        AppDriver.bridge(driver.app.getActiveView()).showNotifySettingDialog();
        assertTrue(driver.next(2000) instanceof NotifySettingActivity);
    }
}
