package jp.galvevex.ar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.PreferencesUtil;
import stubserver.BackendStubServer;

/**
 * Plays the host's part for tests and the start command: the device (permissions granted as
 * the user allows them), the stub backend, launching the activities the app starts one after the
 * other on the main looper, and what a person sees on a screen.
 */
public final class AppDriver {

    public final BackendStubServer server = BackendStubServer.start();
    public final GalveVexApplication app = (GalveVexApplication) RuntimeEnvironment.getApplication();

    private final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    public AppDriver() {
        // Granted up front so the app's runtime permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.GET_ACCOUNTS);
    }

    /** The user's saved login (ID and password, as the account settings screen stores them). */
    public void saveLogin(String id, String password) {
        PreferencesUtil.setPreference(app, PreferencesUtil.getResourseString(app, R.string.KEY_JRA_VAN_ID), id);
        PreferencesUtil.setPreference(app, PreferencesUtil.getResourseString(app, R.string.KEY_JRA_VAN_PASSWORD), password);
    }

    /** Creates, starts and resumes the activity the intent names (one that finishes in onCreate only is created). */
    public Activity launch(Intent intent) {
        try {
            // Resolves the activity class from the intent's component. An intent without a
            // component is not accepted here; next() filters those out.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate is still recorded and returned, so a test can
            // hand its result back with returnResult.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                // Drawn only after it is visible, so its WebViews have a laid-out size.
                draw(controller.get());
            }
            idle();
            // Remembered so leave() can pause and stop it. Only activities launched here can be
            // left.
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T launch(Class<T> type) {
        return type.cast(launch(new Intent(app, type)));
    }

    /** The host renders a frame of the activity's window. */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Fixed 480x800 exact measure, the same size as the canvas below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Only WebViews are drawn. Other views are laid out but not rendered.
        drawWebViews(decor, new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static void drawWebViews(View view, android.graphics.Canvas canvas) {
        if (view instanceof WebView) {
            view.draw(canvas);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawWebViews(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** Time passes on the main looper. */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the app starts an activity, then launches it. */
    public Activity next(long timeoutMillis) {
        // The timeout is wall-clock time. The main looper is idled every round of about 20 ms, so
        // work posted from background threads is picked up. Returns null on timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            // The activity started last is the one on top.
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Clears the other recorded starts, so each call launches at most one activity and
            // earlier starts do not come back later.
            shadowOf(app).clearNextStartedActivities();
            if (intent != null && intent.getComponent() != null) {
                return launch(intent);
            }
            sleep(20);
        }
        return null;
    }

    /** Waits (running the main looper) until the condition holds. */
    public boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked only after the main looper has run its due work. Returns false
        // instead of throwing on timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the caller's wait loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    /** A progress dialog is showing. */
    public static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing ProgressDialog counts. Other dialog types never read as loading.
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    /** What a person sees: the activity, its visible texts, the WebViews' URLs and an open dialog. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describe(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("  [dialog]\n");
            describe(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        // Hidden views and everything under them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            // A page loaded from data has no URL. Its markup is reduced to the text between tags,
            // with whitespace collapsed.
            if (url == null && shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
                url = "(page) " + shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim();
            }
            sb.append("  web: ").append(url).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** A member with the given account who has agreed to the terms and privacy policy and is logged in. */
    public void member(String id, String password) {
        // The account is added only when missing, so repeating a member call keeps the first
        // password on the server.
        if (server.account(id) == null) {
            server.addAccount(id, password);
        }
        saveLogin(id, password);
        PreferencesUtil.setPreference(app, PreferencesUtil.getResourseString(app, R.string.KEY_TERM_VERSION), "1");
        PreferencesUtil.setPreference(app, PreferencesUtil.getResourseString(app, R.string.KEY_PERSONALINFO_VERSION), "1");
        // Runs last, once the server account, the saved login and both agreement versions are in
        // place.
        jp.galvevex.ar.util.AuthUtil.auth(app);
    }

    /** The main browser as the launch path opens it, once its page has started loading. */
    public jp.galvevex.ar.activity.BrowserActivity browser() {
        jp.galvevex.ar.activity.BrowserActivity browser = launch(jp.galvevex.ar.activity.BrowserActivity.class);
        // Waits up to 10 s for the active window to load a URL.
        await(() -> app.getActiveView() != null && shadowOf(app.getActiveView()).getLastLoadedUrl() != null, 10000);
        return browser;
    }

    /** The web view finishes loading its last URL, as a WebView tells its client. */
    public void finishLoad(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Reports start, then finish, for the last loaded URL, in the order a real WebView reports
        // them.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** The URL the active window loaded last. */
    public String activeUrl() {
        return shadowOf(app.getActiveView()).getLastLoadedUrl();
    }

    /** The page bridge (GALVEVEX) as the page in the web view calls it. */
    public static jp.galvevex.ar.common.JavaScriptEntryPoint bridge(WebView webView) {
        return (jp.galvevex.ar.common.JavaScriptEntryPoint) shadowOf(webView).getJavascriptInterface("GALVEVEX");
    }

    /** The user taps the visible view with this text. */
    public void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view with text " + text);
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first search, with an exact text match. The first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on top, if one is showing. */
    public static android.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or is no longer showing. dialogText
        // and tapDialog then fail.
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** The texts the dialog on top shows. */
    public static String dialogText() {
        StringBuilder sb = new StringBuilder();
        describe(dialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The user taps a button of the dialog on top. */
    public void tapDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The child activity has finished: its result goes back to the activity that started it. */
    public void returnResult(Activity parent, Activity child) {
        // The child's result code and data are delivered to the parent as the host would after the
        // child finishes.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The user taps the row of a settings screen with this title. */
    public void tapPreference(android.preference.PreferenceActivity activity, String title) {
        // Idles first so the preference list adapter holds its rows.
        idle();
        int row = row(activity, title);
        if (row < 0) {
            throw new AssertionError("no preference " + title);
        }
        activity.getListView().performItemClick(null, row, activity.getListView().getAdapter().getItemId(row));
        idle();
    }

    /** The position of the settings screen's row with this title, or -1 when the screen shows none. */
    public static int row(android.preference.PreferenceActivity activity, String title) {
        android.widget.ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && title.contentEquals(((android.preference.Preference) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** The user enters a value in the dialog of the settings row with this title and taps OK. */
    public void enter(android.preference.PreferenceActivity activity, String title, String value) {
        tapPreference(activity, title);
        ((android.widget.EditText) dialog().findViewById(android.R.id.edit)).setText(value);
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The user leaves the screen (it is paused and stopped). */
    public void leave(Activity activity) {
        controllers.get(activity).pause().stop();
        idle();
    }

    /** The user taps the view. */
    public void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
