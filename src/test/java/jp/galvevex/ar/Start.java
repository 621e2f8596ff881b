package jp.galvevex.ar;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.PersonalInfoActivity;
import jp.galvevex.ar.activity.SlideShowActivity;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.activity.TermActivity;

/**
 * The start command (README): runs the app under Robolectric, its host, from the launcher
 * activity, follows the activities it starts and prints each screen. With -Dstart.account=ID:PASSWORD
 * the stub backend holds that account and the device has it saved, as for a returning member.
 * On the consent screens the user agrees; on the intro slides the user taps start.
 */
@RunWith(AppTestRunner.class)
public class Start {

    @Test
    public void run() {
        AppDriver driver = new AppDriver();
        // The default "" has no colon, so without the property no account is added or saved and
        // the app starts as a new user.
        String account = System.getProperty("start.account", "");
        if (account.contains(":")) {
            // The limit of 2 splits at the first colon only, so a password may hold colons:
            // "u:a:b" gives id "u" and password "a:b".
            String[] idPassword = account.split(":", 2);
            driver.server.addAccount(idPassword[0], idPassword[1]);
            driver.saveLogin(idPassword[0], idPassword[1]);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(driver.app, SplashActivity.class.getName());
        Activity screen = driver.launch(launcher);
        System.out.println(AppDriver.screen(screen));
        // The loop ends when no further screen starts within 15 s (null) or when the browser is
        // reached.
        screen = driver.next(15000);
        while (screen != null && !(screen instanceof BrowserActivity)) {
            // Wait for loading to end so the printed screen is the settled one.
            driver.await(() -> !AppDriver.loading(), 10000);
            System.out.println(AppDriver.screen(screen));
            if (screen instanceof TermActivity) {
                System.out.println("  (the user taps 同意する)\n");
                driver.tap(screen, R.id.term_accept);
            } else if (screen instanceof PersonalInfoActivity) {
                System.out.println("  (the user taps 同意する)\n");
                driver.tap(screen, R.id.personal_info_accept);
            } else if (screen instanceof SlideShowActivity) {
                WebView slides = screen.findViewById(R.id.WebView_slide_show);
                System.out.println("  (the user taps start on the last slide)\n");
                // Acts as if the slide page navigated to its own URL plus "#start"; the slide
                // show's WebViewClient takes that as the start tap.
                shadowOf(slides).getWebViewClient().shouldOverrideUrlLoading(slides, slides.getUrl() + "#start");
            }
            screen = driver.next(15000);
        }
        if (screen != null) {
            // The browser is printed only once its WebView exists and has loaded a URL, so the
            // login check reads a real top page.
            driver.await(() -> driver.app.getActiveView() != null && shadowOf(driver.app.getActiveView()).getLastLoadedUrl() != null, 15000);
            System.out.println(AppDriver.screen(screen));
            System.out.println("logged in: " + jp.galvevex.ar.util.AuthUtil.isAuth(driver.app.getTopPageUrl()));
        }
    }
}
