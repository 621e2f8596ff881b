/*
 * Shows the open browser windows as a Gallery of page snapshots, backed by state in the shared
 * GalveVexApplication: the web view list, active position, reload flag and window limit. Selecting
 * an item makes it active and updates the title text and per-window indicator icons; tapping an
 * item, or closing the last window, finishes the screen with the choice left in the application.
 * The add button either warns at the window limit or offers three choices, returning a "url" extra
 * through setResult. WebViewAdapter also removes windows and redoes the same title and icon
 * update.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWindowListGallery;

/**
 * 複数ウィンドウを開いた時、ウィンドウの一覧をGallery表示させているActivity
 */
public class WindowListActivity extends GalveVexActivity {
    /**
     * Shared application object holding the window list and active position; assigned in onCreate
     * and again by WebViewAdapter's constructor, and read by every listener and adapter below.
     */
    private GalveVexApplication appBean;

    /**
     * The currently shown "open new window" dialog itself, not a builder; a new one is created on
     * each add-button tap, and each list choice dismisses it and sets the field back to null.
     */
    private AlertDialog alertDialogBuilder;

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBean = (GalveVexApplication)getApplication();

        setContentView(R.layout.window_list);

        final GalveVexWindowListGallery gallery = (GalveVexWindowListGallery)findViewById(R.id.gallery);

        // The adapter reads appBean, so the field has to be assigned before this line.
        gallery.setAdapter(new WebViewAdapter(this));

        gallery.setSelected(true);
    
        // Starts the gallery on whichever window is currently active.
        gallery.setSelection(appBean.getActivePosition());

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                // Local lookup that shadows the field; getApplication returns the same application
                // object either way.
                GalveVexApplication appBean = (GalveVexApplication)getApplication();

                appBean.setActivePosition(position);

                // Tapping an item only records it as active, clears the gallery's child views and
                // closes this screen; no result is set on this path.
                gallery.removeAllViewsInLayout();

                finish();

            }
        });

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // When the list has been flagged as changed elsewhere, the gallery items are
                // rebuilt once and the flag cleared so later selections skip the refresh.
                if (appBean.isWindowsListReload()) {
                    WebViewAdapter webViewAdapter = (WebViewAdapter)((GalveVexWindowListGallery)findViewById(R.id.gallery))
                            .getAdapter();
                    webViewAdapter.notifyDataSetChanged();
                    appBean.setWindowsListReload(false);
                }

                // Gallery positions index the web view list directly, since getItem and getItemId
                // map positions one to one.
                BrowserActivity.BrowserWebView webView = (BrowserActivity.BrowserWebView)appBean.getWebViewList().get(position);

                appBean.setActivePosition(position);

                String title = webView.getTitle();

                if (title != null) {

                    // Example: the title "Race - Odds - Site" becomes "\nRace\nOdds\nSite", each
                    // segment on its own line after a leading newline; a null title reaches
                    // setText unchanged.
                    String[] titles = title.split(" - ");
                    int length = titles.length;

                    StringBuffer buf = new StringBuffer();

                    for (int i = 0; i < length; i++) {
                        buf.append("\n");
                        buf.append(titles[i]);
                    }

                    title = buf.toString();

                }

                TextView textView01 = (TextView)findViewById(R.id.TextView01);
                textView01.setText(title);

                // Indicator icons are only updated when more than one window exists.
                if (appBean.getWebViewList().size() != 1) {
                    for (int i = 0; i < appBean.getWebViewList().size(); i++) {
                        // Resolves an indicator view id for index i by name at runtime; indices
                        // without a matching view are skipped by the null check below.
                        int selectWindow = getResources()
                                .getIdentifier(ScreenViewTracker.concat(i, "SelectWindow"),
                                        "id", getPackageName());

                        ImageView iView = (ImageView)findViewById(selectWindow);

                        if (iView != null) {
                            iView.setVisibility(View.VISIBLE);
                            if (i == position) {
                                iView
                                        .setBackgroundResource(R.drawable.ic_window_list_selected);
                            } else {
                                iView
                                        .setBackgroundResource(R.drawable.ic_window_list_noselected);
                            }
                        }
                    }
                }
            }

            // Nothing happens when the selection clears, so the last active position is kept.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        Button addWindowButton = (Button)findViewById(R.id.AddWindowButton);

        addWindowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At or above the limit, e.g. a limit of 5 with 5 windows open, only an
                // informational dialog appears and the method returns before the choice list is
                // built.
                if (appBean.getMaxWindow() <= appBean.getWebViewList().size()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(WindowListActivity.this);

                    builder.setTitle("ウィンドウを開く");

                    builder
                            .setMessage("最大ウィンドウ数に達しているため、これ以上ウィンドウを開けません。");

                    builder.setIcon(R.drawable.icon);

                    // The listener is empty; pressing the button just closes the dialog, as
                    // AlertDialog buttons do by default.
                    builder.setNeutralButton("確認",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }

                // The choices are a plain ListView placed inside an AlertDialog so each tap can be
                // handled by its position.
                ListView listView = new ListView(WindowListActivity.this);

                listView.setAdapter(new WindowOpenAdapter());

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        appBean.getTopPageUrl();

                        Intent intent = new Intent();

                        // Positions match WindowOpenAdapter's keys: 0 sends a null url, 1 sends
                        // the top page URL, 2 cancels; position 0 can only be tapped when
                        // isEnabled allows it.
                        switch (position) {
                        case 0:

                            intent.putExtra("url", (String)null);

                            setResult(RESULT_OK, intent);

                            // The dialog is dismissed before finish so it does not stay attached
                            // to a finishing activity, and the field is cleared so the dialog is
                            // not held.
                            alertDialogBuilder.dismiss();
                            alertDialogBuilder = null;

                            finish();

                            break;
                        case 1:

                            intent.putExtra("url", appBean.getTopPageUrl());

                            setResult(RESULT_OK, intent);

                            alertDialogBuilder.dismiss();
                            alertDialogBuilder = null;

                            finish();

                            break;
                        case 2:

                        // Cancel falls through to default: the dialog closes, no result is set and
                        // this screen stays open.
                        default:
                            alertDialogBuilder.dismiss();
                            alertDialogBuilder = null;

                            break;
                        }
                    }
                });
                // The item listener above reads this field only when tapped, by which time it has
                // been assigned here.
                alertDialogBuilder = new AlertDialog.Builder(
                        WindowListActivity.this).setTitle("新しいウィンドウを開く")
                        .setView(listView).create();

                alertDialogBuilder.show();
            }
        });

        TextView addWindowMessage = (TextView)findViewById(R.id.AddWindowMessage);

        CharSequence message = addWindowMessage.getText();

        // Appends the limit to the layout's own message text, e.g. a limit of 5 adds "（最大5画面）".
        addWindowMessage.setText(message + "（最大" + appBean.getMaxWindow() + "画面）");

    }

    /**
     * Activity内に表示しているWebViewの一覧を管理するクラス
     *
     */
    public class WebViewAdapter extends BaseAdapter {
        /**
         * Screen density used to convert the 200 by 300 dp thumbnail size into pixels.
         */
        private final float mDensity;

        public WebViewAdapter(Context context) {
            // Assigns the outer activity's appBean field, so constructing the adapter also
            // initialises it.
            appBean = (GalveVexApplication)getApplication();
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public int getCount() {
            // A missing list is treated as zero items, giving an empty gallery.
            if (appBean.getWebViewList() == null) {
                return 0;
            } else {
                return appBean.getWebViewList().size();
            }
        }

        @Override
        public Object getItem(int position) {
            return appBean.getWebViewList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when a window is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            ViewHolder holder = null;
            View view = convertView;

            // Only new item views are inflated and given a holder; recycled views reuse the holder
            // kept in their tag.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(WindowListActivity.this);
                view = inflater.inflate(R.layout.window_gallery, null);

                holder = new ViewHolder();

                holder.webView = (ImageView)view
                        .findViewById(R.id.ImageView_WebView);
                holder.windowClose = (ImageView)view
                        .findViewById(R.id.ImageView_WindowClose);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Each item shows the snapshot bitmap of its web view over an orange background.
            holder.webView.setImageBitmap(((BrowserActivity.BrowserWebView)appBean.getWebViewList().get(position))
                    .getBitmap());

            holder.webView.setBackgroundColor(getResources().getColor(R.color.orange));

            holder.webView.setScaleType(ImageView.ScaleType.FIT_START);
            // dp to px with rounding: at density 1.5, 200*1.5+0.5 = 300.5 gives 300 px wide and
            // 300*1.5+0.5 = 450.5 gives 450 px tall.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(200 * mDensity + 0.5f),
                    (int)(300 * mDensity + 0.5f));
            holder.webView.setLayoutParams(lp);

            //画像が1つしかない場合は閉じるボタンを隠す
            if (appBean.getWebViewList().size() == 1) {
                holder.windowClose.setVisibility(View.GONE);
            }

            // position is captured when the view is bound, so the button removes the window this
            // item showed at that time.
            holder.windowClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The last remaining window is never removed: index 0 becomes active and the
                    // screen closes instead.
                    if (appBean.getWebViewList().size() == 1) {
                        appBean.setActivePosition(0);
                        finish();
                    } else {
                        remove(position);
                    }
                }
            });

            return view;
        }

        /**
         * Removes window wnumber from the application, rebuilds the gallery and reselects whatever
         * active position removeWindow left, then repeats the title and indicator update from
         * onItemSelected for that window.
         */
        public void remove(int wnumber) {

            appBean.removeWindow(wnumber);

            notifyDataSetChanged();

            Gallery gallery = (Gallery)findViewById(R.id.gallery);

            gallery.setSelection(appBean.getActivePosition());

            // The active position must index the shortened list here, or get throws.
            BrowserActivity.BrowserWebView webView = (BrowserActivity.BrowserWebView)appBean.getWebViewList()
                    .get(appBean.getActivePosition());

            String title = webView.getTitle();

            if (title != null) {

                String[] titles = title.split(" - ");
                int length = titles.length;

                StringBuffer buf = new StringBuffer();

                for (int i = 0; i < length; i++) {
                    buf.append("\n");
                    buf.append(titles[i]);
                }
                title = buf.toString();
            }

            TextView textView01 = (TextView)findViewById(R.id.TextView01);
            textView01.setText(title);

            // 選択中ウィンドウのアイコンを更新し、余ったアイコンを消す
            for (int i = 0; i <= appBean.getWebViewList().size(); i++) {
                // The loop runs one past the new size: going from 3 windows to 2, i runs 0 to 2
                // and the icon at index 2, no longer backed by a window, is hidden.
                int selectWindow = getResources()
                        .getIdentifier(ScreenViewTracker.concat(i,"SelectWindow"), "id",
                                getPackageName());

                ImageView iView = (ImageView)findViewById(selectWindow);
                if (iView != null) {
                    if (i == appBean.getWebViewList().size()) {
                        iView.setVisibility(View.GONE);
                    } else {
                        iView.setVisibility(View.VISIBLE);
                        // Highlighting here is keyed on wnumber, the index that was removed.
                        if (i == wnumber) {
                            iView
                                    .setBackgroundResource(R.drawable.ic_window_list_selected);
                        } else {
                            iView
                                    .setBackgroundResource(R.drawable.ic_window_list_noselected);
                        }
                    }
                }
            }
            // 1つしかないときにはSelectWindow0を消す
            if (appBean.getWebViewList().size() == 1) {

                int selectWindow = getResources()
                        .getIdentifier("SelectWindow0", "id", getPackageName());

                ImageView iView = (ImageView)findViewById(selectWindow);

                if (iView != null)
                    iView.setVisibility(View.GONE);

            }

        }

    }

    /**
     * ギャラリー内のviewを保持するクラス
     *
     */
    public static class ViewHolder {
        /**
         * Thumbnail and close button of one gallery item, stored in the item view's tag.
         */
        ImageView webView;
        ImageView windowClose;

        private ViewHolder() {
        }
    }

    /**
     *     「新しいウィンドウを開く」のアダプタークラス。
     */
    public class WindowOpenAdapter extends BaseAdapter {
        /**
         * Labels keyed by list position 0 to 2; these keys have to match the switch in the
         * add-button dialog.
         */
        private HashMap<Integer, String> listItems = new HashMap<Integer, String>();

        private WindowOpenAdapter() {
            // アイテムを追加します
            listItems.put(0, "このページを開く");
            listItems.put(1, "トップを開く");
            listItems.put(2, "キャンセル");
        }

        @Override
        public int getCount() {
            // リストの要素数を返します
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            // 指定位置(position)のオブジェクトを返します
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // 指定位置(position)のIDを返します
            return position;
        }

        @Override
        public boolean isEnabled(int position){

            // Row 0 ("このページを開く") is disabled unless the active window's original URL contains
            // "ArKeiba"; a null URL also disables it.
            String currentUrl = appBean.getActiveView().getOriginalUrl();

            if ( position == 0 && (currentUrl == null || !currentUrl.contains("ArKeiba"))){
                return false;
            }

            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // positionの位置のデータを表示するViewを返します
            // LayoutをXMLから取得します
            WindowOpenHolder holder = new WindowOpenHolder();

            // A new row is inflated on every call without reusing convertView; the holder is only
            // attached as the tag.
            LayoutInflater inflater = LayoutInflater.from(WindowListActivity.this);
            View view = inflater.inflate(R.layout.select_open_window_item_1, null);

            holder.title = (TextView)view.findViewById(R.id.title);

            view.setTag(holder);

            holder.title.setText(listItems.get(position));

            // 表示中ページのURLにArKeibaが入っているかどうか
            String currentUrl = appBean.getActiveView().getOriginalUrl();

            // Same test as isEnabled, so the row that cannot be tapped also shows greyed text.
            if ( position == 0 && (currentUrl == null || !currentUrl.contains("ArKeiba"))){
                holder.title.setEnabled(false);
            }
            return view;
        }
    }

    /**
     * ListViewのアイテムのViewを保持するクラス
     *
     */
    public class WindowOpenHolder {
        TextView title;

        private WindowOpenHolder() {
        }
    }

}
