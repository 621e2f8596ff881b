/*
 * Shows a QR code image passed in the launching Intent together with the purchase rows whose ids
 * were passed, and lets the user add those rows to the balance records and then optionally delete
 * them from the purchase list. onCreate reads the Intent extras and starts GetListItemTask, which
 * loads the rows into the shared listItems field on a background thread and binds
 * PlanPurchaseAdapter to them. Tapping a row's expand image runs GetChildItemTask, which inserts
 * or removes child rows directly after that parent. The add button runs AddBalanceItemTask, which
 * saves checked parents, uploads through BalanceSyncUtil and may chain RemoveItemTask. Every path
 * ends in checkBalanceUploadResult, which offers a re-sync on failure or closes the screen once
 * rows are removed.
 */
package jp.galvevex.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.BalanceHistoryDao;
import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.BalanceSyncUtil;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.RaceOddsUtil;
import jp.galvevex.ar.util.StringUtil;

/**
 * Keeps the loaded rows and the sync state in fields that the inner AsyncTasks read and write,
 * both from background threads and from main-thread callbacks.
 */
public class QrCodeActivity extends Activity {

    private TextView createdDateView;
    private TextView totalMoneyView;
    /**
     * Uses the default locale's grouping, both for the header total and for each row's amount.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Stays null until GetListItemTask assigns it. The adapter is built on this same list object,
     * so child rows that GetChildItemTask inserts or removes through the adapter also appear in or
     * vanish from the list that the add and remove tasks iterate.
     */
    private List<PurchaseDto> listItems;
    private ListView listView;
    private PlanPurchaseAdapter adapter;
    private ProgressDialog mProgressDialog;
    private Button backButton;
    private Button addBalanceButton;
    /**
     * Holds only the values of the SELECTED_ITEM_IDS map, in the map's iteration order; the keys
     * are ignored.
     */
    private ArrayList<Long> idList;
    /**
     * True when a tap may proceed; exclusive() clears it for one second.
     */
    private boolean isExclusive = true;
    /**
     * Is not reassigned in this class and is passed unchanged to the odds DAO's getChildList.
     */
    private boolean isOddsUpdated = true;
    private InputMethodManager inputMethodManager;
    private LinearLayout mainLayout;
    private EditText userMemo;
    /**
     * True when AddBalanceItemTask runs only as a retry of the upload. In that case it skips
     * saving rows again and shows the sync message instead of the add message.
     */
    private boolean reSyncRunFlg = false;
    /**
     * Written by AddBalanceItemTask on a background thread, then read and reset to null by
     * checkBalanceUploadResult on the main thread.
     */
    private String addBalanceResult = null;
    /**
     * Set once RemoveItemTask finishes; from then on any outcome that offers no retry closes the
     * screen with RESULT_OK.
     */
    private boolean isRemoved = false;

    /**
     * Takes the stored upload result and clears it, so a later call never acts on a stale value.
     * On "9" it shows a non-cancelable retry dialog; choosing re-sync reruns AddBalanceItemTask,
     * which comes back here, so the loop repeats until the upload returns something else or the
     * user cancels. Any other result, null included, clears the retry flag.
     */
    private void checkBalanceUploadResult() {
        String result = this.addBalanceResult;
        this.addBalanceResult = null;

        if ("9".equals(result)) {
            // 同期失敗の場合
            final AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeActivity.this);
            builder.setTitle("同期に失敗しました");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setMessage("ネットワーク接続をご確認の上、「再同期」ボタンを押してください。");
            builder.setPositiveButton("再同期", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The flag must be set before the task starts, because both onPreExecute and
                    // doInBackground read it; if it were still false the retry would save every
                    // checked row to the balance a second time.
                    reSyncRunFlg = true;

                    // 購入予定の追加
                    (new AddBalanceItemTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    reSyncRunFlg = false;
                    // Without a prior removal the user simply stays on this screen after
                    // cancelling.
                    if (isRemoved) {
                        Intent data = new Intent();
                        QrCodeActivity.this.setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
            builder.create().show();

        } else {
            reSyncRunFlg = false;
            if (isRemoved) {
                Intent data = new Intent();
                QrCodeActivity.this.setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Builds a child row that carries the parent's race, bet-type, money, time and flag fields.
     * houshiki is forced to "0", so a child row hides its count area, and tapping its image
     * returns before expanding. id, isChecked and isOpened are not copied.
     */
    private PurchaseDto createPurchaseDto(PurchaseDto dto) {
        PurchaseDto copy = new PurchaseDto();
        copy.houshiki = "0";
        copy.shikibetsu = dto.shikibetsu;
        copy.raceY = dto.raceY;
        copy.raceMd = dto.raceMd;
        copy.raceJoCd = dto.raceJoCd;
        copy.raceKai = dto.raceKai;
        copy.raceHi = dto.raceHi;
        copy.raceNo = dto.raceNo;
        copy.yobiCd = dto.yobiCd;
        copy.money = dto.money;
        copy.registTime = dto.registTime;
        copy.dataKbn = dto.dataKbn;
        copy.oddsFlg = dto.oddsFlg;
        copy.haraiFlg = dto.haraiFlg;
        return copy;
    }

    /**
     * The Handler is created on the calling thread, which for the click handlers is the main
     * thread, so Exclusive resets the flag there after 1000 ms.
     */
    private void exclusive() {
        isExclusive = false;
        new Handler().postDelayed(new Exclusive(), 1000);
    }

    /**
     * Returns true at most once per second and starts the lockout as it does. For example, taps at
     * 0 ms and 400 ms act only once, and a tap at 1100 ms acts again.
     */
    private boolean isExclusive() {
        if (isExclusive) {
            exclusive();
            return true;
        }
        return false;
    }

    /**
     * Runs on GetChildItemTask's background thread. It asks the odds DAO chosen by the parent's
     * bet type for every combination matching the parent's three marks, and wraps each odds row as
     * a child row that carries that combination, its odds and its own marks.
     */
    public List<PurchaseDto> getChildList(PurchaseDto purchaseDto, int parentPosition) {
        ArrayList<PurchaseDto> addList = new ArrayList<PurchaseDto>();

        List<? extends OddsDto> list = RaceOddsUtil.getDao(this, purchaseDto.shikibetsu)
                .getChildList(purchaseDto, purchaseDto.mark1, purchaseDto.mark2, purchaseDto.mark3, isOddsUpdated);
        for (OddsDto dto : list) {
            // kaime1：組合せの情報
            // kaime2：組合せ
            PurchaseDto child = createPurchaseDto(purchaseDto);
            // Children repeat the parent's display number and point back to it through parentId
            // and parentPosition; childCount 1 marks a single combination.
            child.no = purchaseDto.no;
            child.parentId = purchaseDto.id;
            child.purchaseHistoryId = purchaseDto.purchaseHistoryId;
            child.parentPosition = parentPosition;
            child.childFlg = true;
            child.kaime1 = dto.getShikibetsu(purchaseDto.shikibetsu);
            child.kaime2 = dto.getKaime();
            child.childCount = 1;
            child.odds = dto.getOdds(purchaseDto.shikibetsu);
            child.stringOdds = dto.getStringOdds(purchaseDto.shikibetsu);
            child.mark1 = dto.getMark1();
            child.mark2 = dto.getMark2();
            child.mark3 = dto.getMark3();

            addList.add(child);
        }
        return addList;
    }

    /**
     * Finishes without calling setResult, so the caller receives Activity's default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode);

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addBalanceButton = (Button) findViewById(R.id.add_balance_button);
        addBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no loaded rows there is nothing to add, so no dialog is shown.
                if (listItems.size() < 1) {
                    // 何もしない
                    return;
                }

                if (isExclusive()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeActivity.this);
                    builder.setTitle("収支に追加");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setCancelable(false);
                    builder.setMessage("投票用QRの買い目を収支に追加しますか？");
                    builder.setPositiveButton("追加", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Every row is checked, including any expanded child rows in the
                            // shared list. AddBalanceItemTask saves only checked parents, and
                            // RemoveItemTask later deletes the groups that contain checked rows.
                            for (int i = 0; i < listItems.size(); i++) {
                                PurchaseDto item = listItems.get(i);
                                item.isChecked = true;
                            }
                            (new AddBalanceItemTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.create().show();
                }
            }
        });

        // 画面全体のレイアウトの参照を取得
        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Kept so onTouchEvent can hide the keyboard and move focus off the memo field when the
        // user touches outside it.
        this.mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        Intent intent = getIntent();

        userMemo = (EditText) findViewById(R.id.user_memo);
        userMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus in touch mode is enabled only on a click, so the memo takes input only
                // after an explicit tap.
                userMemo.setFocusableInTouchMode(true);
            }
        });
        userMemo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The long guidance hint is cleared while the memo has focus and restored when it
                // loses focus.
                if (hasFocus) {
                    userMemo.setHint("");
                } else {
                    userMemo.setHint("投票用QRを保存する場合は、端末のスクリーンショット機能をご利用ください。\n※このエリアはメモ欄としてご利用いただけます。");
                }
            }
        });

        // The QR image arrives as encoded bytes in the QR_BYTE extra and is decoded in
        // showQrCodeImage.
        byte[] qrBytes = intent.getByteArrayExtra("QR_BYTE");
        showQrCodeImage(qrBytes);

        String dateString = intent.getStringExtra("CREATED_DATE");
        createdDateView = (TextView) findViewById(R.id.created_date);
        // The date string is shown exactly as passed, followed by the "作成" suffix.
        createdDateView.setText(dateString + " 作成");

        int totalMoney = intent.getIntExtra("TOTAL_MONEY", 0);
        totalMoneyView = (TextView) findViewById(R.id.total_money);
        // Falls back to 0 when the extra is absent. For example, 12345 displays as "合計金額 12,345円"
        // in a locale that groups with commas.
        totalMoneyView.setText("合計金額 " + numberFormat.format(totalMoney) + "円");

        // Only the map's values, the purchase ids, are taken; GetListItemTask loads the rows for
        // these ids.
        HashMap<Integer, Long> hashMap = (HashMap) intent.getSerializableExtra("SELECTED_ITEM_IDS");
        this.idList = new ArrayList();
        for (Long purchaseId : hashMap.values()) {
            idList.add(purchaseId);
        }

        (new GetListItemTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Assigned after the task is started, which is still early enough: onPostExecute is posted
        // to the main thread and cannot run until onCreate returns.
        listView = (ListView) findViewById(R.id.purchase_listview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google アナリティクス用：画面名の送信
        analytics.ScreenViewTracker.track(FirebaseAnalytics.Param.SCREEN_NAME, "QRコード表示", FirebaseAnalytics.getInstance(this), "screen_view");
    }


    /**
     * スクリーン上のタッチイベントを受け取るメソッド
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // キーボードを閉じる
        this.inputMethodManager.hideSoftInputFromWindow(this.mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // タッチイベントを終了させる
        this.mainLayout.requestFocus();

        return true;
    }

    /**
     * Decodes the whole array. If the bytes are not a decodable image, BitmapFactory returns null
     * and the image view is cleared.
     */
    public void showQrCodeImage(byte[] byte_array) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(byte_array, 0 , byte_array.length);
        ImageView imageView = (ImageView)findViewById(R.id.qrcode_image);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Posted by exclusive() and run on the main thread after the delay to reopen the tap gate.
     */
    public class Exclusive implements Runnable {

        @Override
        public void run() {
            isExclusive = true;
        }
    }

    public class GetListItemTask extends AsyncTask<String, Integer, List<PurchaseDto>> {

        @Override
        protected List<PurchaseDto> doInBackground(String... params) {

            PurchaseDao dao = new PurchaseDao(QrCodeActivity.this);
            // The field is assigned here, off the main thread, and onPostExecute then wraps this
            // same list in the adapter.
            listItems = dao.getFromSelectedId(idList);

            return listItems;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(QrCodeActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("読み込み中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(List<PurchaseDto> result) {
            // Uses the field rather than result; both refer to the same list.
            adapter = new PlanPurchaseAdapter(QrCodeActivity.this, R.layout.qrcode_row, listItems);
            // Adapter inserts and removes do not refresh the list one by one; the tasks call
            // notifyDataSetChanged once after a batch of changes.
            adapter.setNotifyOnChange(false);
            listView.setAdapter(adapter);

            // close progress bar;
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * With true it loads the children in the background and inserts them after the parent. With
     * false it does no background work, and the null result selects the branch that removes the
     * parent's child rows.
     */
    public class GetChildItemTask extends AsyncTask<Boolean, Integer, List<PurchaseDto>> {

        private ProgressDialog dialog;
        private PurchaseDto selectedData;
        private int position;

        public GetChildItemTask(PurchaseDto selectedData, int position) {
            this.selectedData = selectedData;
            this.position = position;
        }

        @Override
        protected List<PurchaseDto> doInBackground(Boolean... params) {
            List<PurchaseDto> childList = null;
            // Only the expand case needs a database query; collapse works on rows already in the
            // adapter.
            if (params[0]) {
                // 「＋」ボタンの場合
                childList = getChildList(selectedData, position);
            }
            return childList;
        }

        @Override
        protected void onPreExecute() {
            // Skips the spinner if the activity is already finishing; onPostExecute still runs and
            // dismisses a dialog only if one exists.
            if (isFinishing()) {
                return;
            }
            if (dialog == null) {
                dialog = new ProgressDialog(QrCodeActivity.this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("読み込み中...");
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(List<PurchaseDto> result) {
            if (result != null) {
                // 「＋」ボタンの場合
                int count = 0;
                for (PurchaseDto dto : result) {
                    // Inserts the children in order directly below the parent. For example, a
                    // parent at 3 with two children gets them at 4 and 5.
                    adapter.insert(dto, position + count + 1);
                    count++;
                }
                // Rows below the inserted block move down by count, so child rows there shift
                // their stored parent position too. For example, a child whose parent was at 7 now
                // points to 9 after two insertions above it.
                for (int i = position + 1 + count; i < adapter.getCount(); i++) {
                    PurchaseDto movedData = adapter.getItem(i);
                    if (movedData.childFlg) {
                        movedData.parentPosition = movedData.parentPosition + count;
                    }
                }
            } else {
                // 「ー」ボタンの場合
                int count = 0;

                // 子行を削除する
                for (int i = 0; i < selectedData.childCount; i++) {
                    PurchaseDto childdata = (PurchaseDto) listView.getItemAtPosition(position + 1);
                    adapter.remove(childdata);
                    count++;
                }
                // Every row from position + 1 onward has moved up by count. For example, a child
                // whose parent was at 9 now points to 7 after two removals.
                for (int i = position + 1; i < adapter.getCount(); i++) {
                    PurchaseDto childdata = adapter.getItem(i);
                    if (childdata.childFlg) {
                        childdata.parentPosition = childdata.parentPosition - count;
                    }
                }
            }

            // One notification covers the whole batch; the override then turns auto-notify off
            // again.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Binds each row to its layout, and wires the expand and collapse image to GetChildItemTask.
     */
    public class PlanPurchaseAdapter extends ArrayAdapter<PurchaseDto> {
        @Override
        public PurchaseDto getItem(int position) {
            // Returns null past the end instead of throwing, so getView's look-ahead at position +
            // 1 is safe on the last row.
            if (position < this.getCount()) {
                return super.getItem(position);
            } else {
                return null;
            }
        }

        public PlanPurchaseAdapter(Context context, int resId, List<PurchaseDto> data) {
            super(context, resId, data);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Row views are recycled; the holder stored as the view's tag avoids repeating
            // findViewById on every bind.
            PurchaseDto item = getItem(position);
            GridViewHolder holder;

            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(QrCodeActivity.this);
                convertView = inflater.inflate(R.layout.qrcode_row, null);
                holder = new GridViewHolder();

                holder.image0 = (ImageView) convertView.findViewById(R.id.ImageView00);
                holder.select = (TextView) convertView.findViewById(R.id.rowNum);
                holder.kaisaijo = (TextView) convertView.findViewById(R.id.kaisaijo);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.yobi = (TextView) convertView.findViewById(R.id.youbi);
                holder.race = (TextView) convertView.findViewById(R.id.race);
                holder.kakeshiki = (TextView) convertView.findViewById(R.id.kakeshiki);
                holder.purchase = (TextView) convertView.findViewById(R.id.purchase);
                holder.amountLayout = (LinearLayout) convertView.findViewById(R.id.amountParentLayout);
                holder.amount = (TextView) convertView.findViewById(R.id.amount);
                holder.childCount = (TextView) convertView.findViewById(R.id.childCount);
                holder.countLayout = (LinearLayout) convertView.findViewById(R.id.count_layout);
                holder.kaisaiParentLayout = (LinearLayout) convertView.findViewById(R.id.kaisaiParentLayout);
                holder.kaimeParentLayout = (LinearLayout) convertView.findViewById(R.id.kaimeParentLayout);

                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // The year and month-day strings are joined into a YYYYMMDD value and shown as M/d.
            // The weekday and venue come from code lookups in Constants.
            holder.date.setText(DateUtil.formatDate(DateUtil.convertYYYYMMDDToDate(item.raceY + item.raceMd), "M/d"));
            holder.yobi.setText(Constants.YOBI.get(item.yobiCd));
            holder.kaisaijo.setText(Constants.JO.get(item.raceJoCd));
            holder.race.setText(StringUtil.toZeroSuppress(item.raceNo));
            holder.kakeshiki.setText(item.kaime1);
            holder.purchase.setText(item.kaime2);
            // The stored money value is multiplied by 100 before formatting; for example, 5
            // displays as "500".
            holder.amount.setText(numberFormat.format(item.money * 100));
            holder.childCount.setText(String.valueOf(item.childCount));
            // Cleared first because a recycled view keeps the previous row's icon; only child rows
            // and rows with an id get a new icon below.
            holder.image0.setImageDrawable(null);

            holder.select.setText(String.valueOf(item.no));
            holder.image0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is looked up through the list view at click time, using the position
                    // captured when this view was bound.
                    final PurchaseDto selectedData = (PurchaseDto) listView.getItemAtPosition(position);

                    if (isExclusive()) {
                        // 子ノードの場合、処理を行わない
                        if (selectedData.childFlg) {
                            return;
                        }
                        if ("0".equals(selectedData.houshiki)) {
                            return;
                        }

                        // isOpened is flipped on the main thread right after the task starts, so
                        // the task's notifyDataSetChanged redraws the row with the matching expand
                        // or collapse icon.
                        if (selectedData.isOpened) {
                            new GetChildItemTask(selectedData, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                            selectedData.isOpened = false;
                        } else {
                            new GetChildItemTask(selectedData, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                            selectedData.isOpened = true;
                        }
                    }
                }
            });

            // A child row shows a connector icon, and the last child in a run gets the end
            // variant.
            if (item.childFlg) {
                PurchaseDto nextItem = getItem(position + 1);
                if (nextItem != null && nextItem.childFlg) {
                    holder.image0.setImageResource(R.drawable.ic_expand_child);
                } else {
                    holder.image0.setImageResource(R.drawable.ic_expand_child_end);
                }
            }

            // Rows with houshiki "0" hide the count area. Other rows show it, and if they have an
            // id their image reflects whether they are currently expanded.
            if ("0".equals(item.houshiki)) {
                holder.countLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.countLayout.setVisibility(View.VISIBLE);
                if (item.id != null) {
                    if (item.isOpened) {
                        holder.image0.setImageResource(R.drawable.btn_collapse_list);
                    } else {
                        holder.image0.setImageResource(R.drawable.btn_expand_list);
                    }
                }
            }

            return convertView;
        }

        /**
         * ArrayAdapter's notifyDataSetChanged turns auto-notify back on, so it is switched off
         * again here to keep later inserts and removes batched.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // 以降の自動通知を停止
            this.setNotifyOnChange(false);
        }
    }

    /**
     * Caches the row's child views, and is stored as the row view's tag so recycled rows can
     * rebind without lookups.
     */
    public static class GridViewHolder {
        ImageView image0;
        TextView select;
        TextView kaisaijo;
        TextView date;
        TextView yobi;
        TextView race;
        TextView kakeshiki;
        TextView purchase;
        LinearLayout amountLayout;
        TextView amount;
        TextView childCount;
        LinearLayout countLayout;
        LinearLayout kaisaiParentLayout;
        LinearLayout kaimeParentLayout;

        private GridViewHolder() {
        }
    }

    public class AddBalanceItemTask extends AsyncTask<String, Integer, List<PurchaseDto>> {

        private ProgressDialog dialog;

        @Override
        protected List<PurchaseDto> doInBackground(String... params) {

            // The current time is formatted as "yyyy-MM-dd HH:mm:ss". The same string is used as
            // each saved row's registTime and as the argument to getUpdatePayout.
            String now = String.format("%1$tF %1$tT", new Date());
            BalanceDao dao = new BalanceDao(QrCodeActivity.this);
            BalanceHistoryDao historyDao = new BalanceHistoryDao(QrCodeActivity.this);

            // On a retry the rows were already saved in the earlier run, so only the upload below
            // runs.
            if (reSyncRunFlg == false) {
                boolean isUpdatePayout = false;
                for (int i = 0; i < listItems.size(); i++) {
                    PurchaseDto item = listItems.get(i);
                    // 購入（親）のみ更新します
                    if (item.id != null && item.childFlg != true) {
                        // 登録されていない購入またはチェック対象ではない購入は更新しません
                        if (item.isChecked) {
                            // 払戻しが発生する可能性あり
                            if ("1".equals(item.haraiFlg)) {
                                isUpdatePayout = true;
                            }
                            Long purchaseId = item.id;
                            String registTime = item.registTime;
                            String haraiFlg = item.haraiFlg;
                            // id, registTime and haraiFlg are replaced only for the save call and
                            // restored afterwards, so the in-memory rows keep their purchase ids
                            // for RemoveItemTask. The balance history id is looked up by the race
                            // year and month-day.
                            item.id = null;
                            // 現在時刻をセットする
                            item.registTime = now;
                            // 登録の場合は払戻しフラグをリセットする
                            item.haraiFlg = "0";

                            dao.save(item, historyDao.getBalanceHistoryId(item.raceY, item.raceMd));
                            // idを元に戻す
                            item.id = purchaseId;

                            // 元の値に戻す
                            item.registTime = registTime;
                            item.haraiFlg = haraiFlg;
                        }
                    }
                }

                // 収支にデータが追加されたため、払戻し時は、最新の払戻し情報を取得
                if (isUpdatePayout) {
                    // Runs only when at least one saved row had haraiFlg "1". Each balance row
                    // returned for this run's timestamp is turned into a race and has its payout
                    // refreshed.
                    List<BalanceDto> balanceDtoList = dao.getUpdatePayout(now);
                    for (BalanceDto dto : balanceDtoList) {
                        HrRaceDto hrRaceDto = RaceOddsUtil.getRaceDto(dto);
                        RaceOddsUtil.updatePayout(QrCodeActivity.this, hrRaceDto);
                    }
                }
            }

            BalanceSyncUtil balanceSync = new BalanceSyncUtil(QrCodeActivity.this);
            // The upload runs on both the first run and retries, and its result waits in the field
            // for checkBalanceUploadResult.
            addBalanceResult = balanceSync.put();

            return listItems;
        }

        @Override
        protected void onPreExecute() {
            // Only the message differs: a retry shows the sync text, and a first run shows the add
            // text.
            if (reSyncRunFlg) {
                dialog = new ProgressDialog(QrCodeActivity.this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("同期処理中です...");
                dialog.setCancelable(false);
                dialog.show();
            } else {
                dialog = new ProgressDialog(QrCodeActivity.this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("収支へ追加中...");
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(List<PurchaseDto> result) {
            // Redraws rows whose fields may have changed during the save.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            dialog.dismiss();
            dialog = null;

            // After a first run the user chooses between deleting the added rows, which ends in
            // checkBalanceUploadResult after RemoveItemTask, and keeping them, which checks the
            // upload result at once. A retry checks at once.
            if (reSyncRunFlg == false) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeActivity.this);
                builder.setTitle("収支に追加しました");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setCancelable(false);
                builder.setMessage("買い目を収支に追加しました。\n対象となった買い目を購入予定から削除しますか？\n※削除後は本画面は表示できません。");
                builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        (new RemoveItemTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        checkBalanceUploadResult();
                    }
                });
                builder.create().show();
            } else {
                checkBalanceUploadResult();
            }
        }
    }

    /**
     * Walks the shared rows in order and groups each row that has an id with the child rows that
     * follow it. When a new group starts, the previous group is handed to remove() if any of its
     * rows was checked. The year and month-day of checked rows are collected so unused payout data
     * can be removed.
     */
    public class RemoveItemTask extends AsyncTask<String, Integer, List<PurchaseDto>> {

        @Override
        protected List<PurchaseDto> doInBackground(String... params) {
            List<PurchaseDto> childList = new ArrayList<PurchaseDto>();
            List<PurchaseDto> removeCheckedList = new ArrayList<PurchaseDto>();
            boolean hasCheckedData = false;
            PurchaseDto parent = null;
            Long parentId = null;
            // 親 + 子のユニークキー
            HashMap<String, String> hashMap = new HashMap<String, String>();

            for (int i = 0; i < listItems.size(); i++) {
                PurchaseDto item = listItems.get(i);
                // 親行
                if (item.id != null) {
                    // 同じ親IDの場合
                    if (parentId == item.id) {
                        // 何もしない
                    } else {
                        // 違う親IDの場合
                        if (hasCheckedData) {
                            // 既存の親を削除または更新(同期中でチェックOFF)
                            remove(parent, childList);
                            if (parent.isChecked) {
                                // チェックONのものは、削除のリスト(removeCheckedList)へ追加
                                removeCheckedList.add(parent);
                                // 子も削除対象とするため、子データを追加
                                removeCheckedList.addAll(childList);
                            }
                        }
                        // 親IDを更新
                        parentId = item.id;

                        // 初期値
                        childList = new ArrayList<PurchaseDto>();
                        hasCheckedData = false;
                        parent = item;
                    }
                }

                // 親行チェック
                // 子も取得するためisCheckedは多重チェックされるため、elseによる分岐はできない
                if (item.isChecked) {
                    removeCheckedList.add(item);
                    // The map works as a set of race year and month-day strings; key and value are
                    // the same.
                    hashMap.put(item.raceY + item.raceMd, item.raceY + item.raceMd);
                    hasCheckedData = true;
                }

                // ここから子行の処理
                if (item.childFlg) {
                    childList.add(item);
                }
            }

            // ループの最後のみ再登録 / 再更新
            if (hasCheckedData) {
                remove(parent, childList);
                if (parent.isChecked) {
                    // チェックONのものは、削除のリスト(removeCheckedList)へ追加
                    removeCheckedList.add(parent);
                    // 子も削除対象とするため、子データを追加
                    removeCheckedList.addAll(childList);
                }
            }

            // 払戻しデータを削除
            RaceOddsUtil.removeUnusedData(QrCodeActivity.this, hashMap);

            return listItems;
        }

        /**
         * The parent is always deleted by its id. When the parent itself was unchecked, its
         * unchecked children are saved as standalone purchases instead of being lost. Because the
         * add dialog checks every row, this re-save applies only to rows left unchecked.
         */
        private void remove(PurchaseDto data, List<PurchaseDto> childItems) {
            PurchaseDao dao = new PurchaseDao(QrCodeActivity.this);
            // 親は必ず削除
            dao.delete(data.id);

            if (data.isChecked == false) {
                for (PurchaseDto item : childItems) {
                    // 子もチェックOFFのものは削除せずに再登録する
                    if (item.isChecked == false) {
                        // The saved child takes the new id and becomes its own parent: parentId
                        // equals its id, childFlg is false and parentPosition is 0.
                        Long id = dao.save(item);
                        item.id = id;
                        item.parentPosition = 0;
                        item.childFlg = false;
                        item.parentId = id;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Uses the shared activity field, which GetListItemTask also uses for its spinner.
            mProgressDialog = new ProgressDialog(QrCodeActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("削除中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(List<PurchaseDto> result) {
            // close progress bar;
            mProgressDialog.dismiss();
            mProgressDialog = null;

            // Set before the check, so the screen closes with RESULT_OK right away unless the
            // upload failed and a retry is offered; cancelling that retry closes it too.
            isRemoved = true;
            checkBalanceUploadResult();
        }
    }
}
