/*
 * Shows a notice page in a WebView and, depending on the intent's data string, either only
 * displays it or asks the user to accept before returning RESULT_OK. The notice HTML comes from
 * FileUtil.getUmacaNotice, using appBean's notice URL and a text file chosen by working mode ("1"
 * picks g_rri1003.txt, otherwise rri0003.txt). The KEY_UMACA_TERM preference holds "1" when the
 * user chose not to see the notice again. With that set and not in view-only mode, onCreate
 * returns RESULT_OK at once. onPause and the accept button both write the checkbox state back to
 * that preference.
 */
package jp.galvevex.ar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 * UMACAスマート利用時の注意
 */
public class UmacaNoticeActivity extends GalveVexActivity {

    /**
     * The "do not show again" checkbox, shared by onCreate, the accept handler and onPause;
     * onCreate sets its initial state from the stored preference.
     */
    private CheckBox disable;
    /**
     * Intent data string kept as a field so onPause can tell the mode; "0" means view-only, and
     * any other value, including null, means the accept flow.
     */
    private String dataString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umaca_notice);

        // UMACAスマート利用時の注意
        TextView titleText = (TextView) findViewById(R.id.textSettingTitle_linear);
        titleText.setText("UMACAスマート利用時の注意");

        // 戻るボタン
        Button buttonBack = (Button) findViewById(R.id.btnSettingBack_linear);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // finish() without setResult, so a caller waiting for a result gets
                // RESULT_CANCELED.
                finish();
            }
        });
        // WebViewを読み込む
        final WebView wv = (WebView) findViewById(R.id.WebView_Term);
        WebSettings settings = wv.getSettings();
        // Zoom is turned off both as a gesture and as on-screen controls.
        settings.setSupportZoom(false);
        // ズーム機能を使わせない
        settings.setBuiltInZoomControls(false);

        // アプリケーションクラス
        GalveVexApplication appBean = (GalveVexApplication) this.getApplication();

        // 呼び出し元からの表示指定
        dataString = getIntent().getDataString();

        // データファイルを読込表示する
        wv.loadDataWithBaseURL("file:///android_asset/", FileUtil.getUmacaNotice(getApplicationContext(), appBean.getUmacaNoticeUrl(), "Shift_JIS", ("1".equals(appBean.getWorkingMode()) ? "g_rri1003.txt" : "rri0003.txt")), "text/html", "utf8", null);

        // 前回読込した時の値を取得
        String value = PreferencesUtil.getPreference(getApplicationContext(), PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_UMACA_TERM));

        // disableチェックボックス
        disable = (CheckBox) findViewById(R.id.disable_check);
        // 前回「表示しない」を選択していた場合
        if ("1".equals(value)) {
            // チェックを設定
            disable.setChecked(true);
        } else {
            // Any stored value other than "1", including no stored value at all, leaves the box
            // unchecked.
            disable.setChecked(false);
        }
        // 閲覧のみの呼び出しの場合
        if ("0".equals(dataString)) {
            // 同意ボタン：キャプションを非表示
            LinearLayout caption = (LinearLayout) findViewById(R.id.term_caption);
            // In view-only mode the accept caption, the buttons and the checkbox are all hidden,
            // leaving only the notice and the back button.
            caption.setVisibility(View.GONE);
            // 同意ボタン：ボタンを非表示
            LinearLayout button = (LinearLayout) findViewById(R.id.term_button);
            button.setVisibility(View.GONE);
            // disableチェックボックス：非表示
            disable.setVisibility(View.GONE);
            // Returning here skips both the automatic pass-through and the button wiring, so the
            // screen stays open until the user goes back.
            return;
        }
        // disableチェックを入れていたら、そのまま通過
        if (disable.isChecked()) {
            // When the user earlier chose "do not show", the notice is skipped: RESULT_OK is
            // returned before the user can interact.
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            // 同意する
            Button ok = (Button) findViewById(R.id.term_accept);
            // Accepting saves "1" or "0" from the checkbox, then returns RESULT_OK so the caller
            // can continue.
            ok.setOnClickListener(new View.OnClickListener() {

                // OKボタン押下時処理
                public void onClick(View v) {
                    // "0" means show the notice next time; it becomes "1" only when the box is
                    // checked.
                    String value = "0";
                    // 表示しない
                    if (disable.isChecked()) {
                        // 1:表示しない
                        value = "1";
                    }
                    // 表示設定を保存
                    PreferencesUtil.setPreference(getApplicationContext(), PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_UMACA_TERM), value);

                    // 起動元activityに戻る
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            // 同意しない
            Button no = (Button) findViewById(R.id.term_reject);
            // Rejecting finishes without a result, which the caller receives as RESULT_CANCELED.
            no.setOnClickListener(new View.OnClickListener() {

                // 同意しないボタン押下時処理
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 閲覧のみの呼び出しの場合のみ有効です。
        if ("0".equals(dataString)) {
            // Only in view-only mode. The checkbox is hidden there, so the value written is the
            // one loaded in onCreate.
            String value = "0";
            // 表示しないを選択した場合
            if (disable.isChecked()) {
                // 1:表示しない
                value = "1";
            }
            // 表示設定を保存
            PreferencesUtil.setPreference(getApplicationContext(), PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_UMACA_TERM), value);
        }
    }

    @Override
    public void onResume() {

        // A screen-view event is sent on every resume, not only on first display.
        super.onResume();

        // 「Screen View」イベント送信
        ScreenViewTracker.trackScreen("screen_name",
                "UMACA注意事項",
                FirebaseAnalytics.getInstance(this),
                "screen_view");
    }
}
