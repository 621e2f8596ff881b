/*
 * Base activity for the app's screens. It logs each lifecycle callback and reads the launch
 * intent's type code. Type "1" records in the shared GalveVexApplication that the app was opened
 * from push history; type "2" records the balance-sync notice and stores the intent's data string
 * as the load URL. Later callbacks act on those flags. onStart sends the user to BrowserActivity
 * and finishes this screen when, outside a few exempt screens, no web views are held, or when a
 * load URL is pending. onResume opens notification history while the history flag is set.
 * WindowOpenAdapter supplies the three-row open-window choice list.
 */
package jp.galvevex.ar.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.NotifyHistoryActivity;
import jp.galvevex.ar.activity.PersonalInfoActivity;
import jp.galvevex.ar.activity.SlideShowActivity;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.activity.TermActivity;
import jp.galvevex.ar.util.LogUtil;

public abstract class GalveVexActivity extends Activity {

    static public final String RESULT_INTENT_URL = "url";
    static public final String RESULT_INTENT_TERMINATE = "terminate";
    static public final String RESULT_INTENT_ADD_BALANCE = "add_balance";
    static public final String RESULT_INTENT_PARAM = "param";

    /**
     * Shared application object, assigned in onCreate; onStart and onResume read it, so subclasses
     * must call super.onCreate first.
     */
    protected GalveVexApplication appBean = null;
    public boolean isExecuteJS = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogUtil.d(getClass().toString() + "::onCreate");
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the application object is a GalveVexApplication.
        appBean = (GalveVexApplication) getApplication();

        String notifyCode = getIntent().getDataString();
        String flg = getIntent().getType();
        // Comparing from the literal lets a null type match neither branch, so an ordinary launch
        // sets no flag.
        if ("1".equals(flg)) {
            //プッシュ通知履歴から開始
            appBean.setStartNotify(true);
        }
        else if ("2".equals(flg)){
            //収支の同期完了通知から開始
            appBean.setStartBillingNotify(true);
            // Read back in onStart and showBrowserActivity, which pass it to BrowserActivity with
            // type "2".
            appBean.setLoadUrl(notifyCode);
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(getClass().toString() + "::onDestroy");
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        LogUtil.d(getClass().toString() + "::onPause");
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onRestart() {
        LogUtil.d(getClass().toString() + "::onRestart");
        super.onRestart();
    }

    /** {@inheritDoc} */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d(getClass().toString() + "::onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        LogUtil.d(getClass().toString() + "::onResume");
        super.onResume();
        if (appBean != null) {
            appBean.onActivityResumed();
        }

        // The flag is not cleared here, so every resume of a non-exempt screen while it stays set
        // opens history again; terms, splash and the history screen itself are exempt.
        if (appBean.isStartNotify()
        && !(this instanceof TermActivity)
        && !(this instanceof SplashActivity)
        && !(this instanceof NotifyHistoryActivity)) {
            onClickNotify(null);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d(getClass().toString() + "::onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        LogUtil.d(getClass().toString() + "::onStart");
        super.onStart();
        // && binds tighter than ||, so this reads (list non-null and non-empty) or one of five
        // stand-alone screens. Example: a plain screen whose web view list is empty fails every
        // test and falls to the recovery branch.
        if (appBean.getWebViewList() != null && appBean.getWebViewList().size() != 0
                || this instanceof TermActivity || this instanceof PersonalInfoActivity
                || this instanceof SplashActivity || this instanceof BrowserActivity
                || this instanceof SlideShowActivity) {
            // Inside the first branch a pending load URL still redirects, except on terms,
            // personal info, splash and browser; SlideShowActivity is not excluded here, so it
            // does redirect.
            if (appBean.getLoadUrl() != null
             && !(this instanceof TermActivity)
             && !(this instanceof PersonalInfoActivity)
             && !(this instanceof SplashActivity)
             && !(this instanceof BrowserActivity))
                showBrowserActivity();
            return;
        }
        else {
            //回復 
        	showBrowserActivity();
        }
    }

    /**
     * Relaunches into BrowserActivity and finishes this screen, using the same type codes onCreate
     * reads. When both flags are set the billing step runs last, so its URL and type "2" replace
     * the "1" pair.
     */
    private void showBrowserActivity () {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        if (appBean.isStartNotify()) {
            intent.setDataAndType(Uri.parse("1"), "1");
        }
        if (appBean.isStartBillingNotify()) {
            intent.setDataAndType(Uri.parse(appBean.getLoadUrl()), "2");
        }
        startActivity(intent); 
        finish();
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        LogUtil.d(getClass().toString() + "::onStop");
        super.onStop();
    }

    public void onClickNotify(View v) {
        Intent intent = new Intent(this, NotifyHistoryActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a history instance already in the task, removing
        // screens above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Allows every script here; subclasses can override to refuse one.
     */
    public boolean canExecutableJavaScript(JavaScript javaScript) {
        return true;
    }

    /**
     * Rows are fixed at three: open here (0), open in a new window (1) and cancel (2).
     */
    public class WindowOpenAdapter extends BaseAdapter {

        private HashMap<Integer, String[]> listItems = null;

        public WindowOpenAdapter() {
            String items1[] = new String[2];
            items1[0] = "開く";
            items1[1] = "このウィンドウで開きます";

            String items2[] = new String[2];
            items2[0] = "新しいウィンドウで開く";
            // The window limit is captured as text when the adapter is built; a later change to it
            // is not shown.
            items2[1] = appBean.getMaxWindow() + "画面まで開くことができます";

            String items3[] = new String[2];
            items3[0] = "キャンセル";
            items3[1] = "";

            listItems = new HashMap<Integer, String[]>();
            listItems.put(0, items1);
            listItems.put(1, items2);
            listItems.put(2, items3);

        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {
            return listItems.size();
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WindowOpenHolder viewHolder = new WindowOpenHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(GalveVexActivity.this);

            View callView = null;
            // Positions 0 and 1 use the two-line layout; cancel uses the one-line layout, which
            // leaves the holder's comment unset.
            if (position <= 1) {
                callView = layoutInflater.inflate(R.layout.select_open_window_item_2, null);
                viewHolder.title = (TextView) callView.findViewById(R.id.title);
                viewHolder.comment = (TextView) callView.findViewById(R.id.comment);
                viewHolder.title.setText(listItems.get(position)[0]);
                viewHolder.comment.setText(listItems.get(position)[1]);
                callView.setTag(viewHolder);
            }
            else {
                callView = layoutInflater.inflate(R.layout.select_open_window_item_1, null);
                viewHolder.title = (TextView) callView.findViewById(R.id.title);
                viewHolder.title.setText(listItems.get(position)[0]);
                callView.setTag(viewHolder);
            }

            // Only row 1 touches comment, which its branch above filled. Example: limit 3 with 3
            // web views gives 3 <= 3, so the row is greyed.
            if (position == 1) {
                if (appBean.getMaxWindow() <= appBean.getWebViewList().size()) {
                    viewHolder.title.setEnabled(false);
                    viewHolder.comment.setEnabled(false);
                }
            }

            return callView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Repeats the getView test so the greyed row also rejects taps; change both together.
            if (position == 1) {
                if (appBean.getMaxWindow() <= appBean.getWebViewList().size()) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Row views carry this as their tag; getView fills it but never reads a tag back.
     */
    public class WindowOpenHolder {
        TextView title;
        TextView comment;
    }

}
