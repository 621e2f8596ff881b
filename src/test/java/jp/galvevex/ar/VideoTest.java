/*
 * Opens a race video from a link in the browser page of member video and checks what VideoActivity
 * does with it. openVideoLink picks normal quality in the quality setting screen, hands the
 * Mvid1001.do link with race key y to the page's WebViewClient, and requires the next activity to
 * be a VideoActivity. The stub server decides whether that key has a stream: the first test
 * registers one, the second registers none.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.VideoActivity;
import jp.galvevex.ar.activity.VideoQualitySettingActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import stubserver.BackendStubServer;

/** Race video from a link in the browser. */
@RunWith(AppTestRunner.class)
public class VideoTest {

    private final AppDriver driver = new AppDriver();

    private VideoActivity openVideoLink(String y) {
        driver.member("video", "pw");
        driver.browser();
        VideoQualitySettingActivity quality = driver.launch(VideoQualitySettingActivity.class);
        quality.findViewById(R.id.videoQualityNormal).performClick();
        driver.leave(quality);
        WebView page = driver.app.getActiveView();
        // Calls the override hook directly, as a navigation by the page would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, BackendStubServer.url("/ArKeiba/Mvid1001.do?y=" + y));
        Activity video = driver.next(2000);
        assertTrue(video instanceof VideoActivity);
        return (VideoActivity) video;
    }

    @Test
    public void videoLinkPlaysTheStreamTheServerGives() {
        driver.server.addVideo("2025010506010211", "https://127.0.0.1:18443/stream/race11.m3u8?k=1");
        VideoActivity video = openVideoLink("2025010506010211");
        VideoView player = video.findViewById(R.id.videoView);
        assertTrue(driver.await(() -> shadowOf(player).getVideoURIString() != null, 10000));
        // The server URL already carries ?k=1, so the app's ua parameter is expected after an
        // ampersand.
        assertTrue(shadowOf(player).getVideoURIString().startsWith("https://127.0.0.1:18443/stream/race11.m3u8?k=1&ua="));
        assertTrue(shadowOf(player).getVideoURIString().contains("RaceApp"));

        // Only getYoso runs from the race card drawer beside the video.
        String race = "\"race_y\":\"2025\",\"race_md\":\"0105\",\"race_jo_cd\":\"06\",\"race_no\":\"11\","
                + "\"race_kai\":\"01\",\"race_hi\":\"02\",\"horse_no\":\"2019101234\",\"uma\":\"3\",\"mapping\":[]";
        AppDriver.bridge(driver.app.getActiveView()).setYoso("{" + race + ",\"yoso\":\"1\"}");
        JavaScriptEntryPoint drawer = AppDriver.bridge(video.findViewById(R.id.slidable_webview));
        drawer.showSetting();
        // Opening the setting from the drawer must start no activity within 500 ms.
        assertNull(driver.next(500));
        // The mark stored through the browser page's bridge is read back through the drawer's
        // bridge.
        assertEquals("1", drawer.getYoso("{" + race + ",\"uma_kumi\":null}"));
    }

    @Test
    public void unknownVideoEndsInItsErrorDialog() {
        VideoActivity video = openVideoLink("2025010506010299");
        // No video is registered for this key, so the dialog must carry the not-streamed message.
        assertTrue(driver.await(() -> AppDriver.dialog() != null && AppDriver.dialogText().contains("この動画は配信しておりません。"), 10000));
        assertTrue(AppDriver.dialogText().contains("動画を再生できません"));
    }
}
