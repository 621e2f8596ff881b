/*
 * Shows the betting records for one race date as parent rows with expandable child rows, and lets
 * the user select, delete, refetch and mail them. It also works out payouts for the expanded
 * combinations. The date arrives as the raceY and raceMd extras and is kept in gloRaceYmd. The
 * background tasks read and rewrite the shared fields listItems, sumListItem and hrRaceItems.
 * Loading runs updateBalanceDetailList, which refreshes race, payout and odds data and then
 * rereads the rows and totals; deleting runs DelTask, which edits the database, uploads through
 * BalanceSyncUtil.put and then prunes the list. The adapter wraps listItems itself, and row order
 * links parents to children through parentPosition and childCount.
 */
package jp.galvevex.ar.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.HrRaceDao;
import jp.galvevex.ar.dao.OddsDao;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.BalanceSyncUtil;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.RaceOddsUtil;
import jp.galvevex.ar.util.StringUtil;

/**
 * 収支詳細
 */
public class BalanceDetailActivity extends GalveVexActivity {

    /** アイテム */
    private List<BalanceDto> listItems;

    /** 合計アイテム */
    private ArrayList<?> sumListItem;

    /** アダプター */
    private BalanceDetailAdapter adapter;

    /** リストビュー */
    private ListView listView;

    /** 再同期実行フラグ */
    private boolean reSyncRunFlg = false;

    /** 結果リスト */
    private List<HrRaceDto> hrRaceItems;

    /** 同期結果 */
    private String returnValue;

    /** 払戻の単位金額 */
    private static final int UNIT_PRICE = 100;

    /** 数字の3桁区切り */
    private NumberFormat formatter = NumberFormat.getNumberInstance();

    /** CSV保存先のサブディレクトリ */
    private static final String BAL_PATH = "/balance/";

    // 外部ストレージ権限設定
    public final static int GET_WRITE_EXTERNAL_STORAGE_PERMISSION = 13;

    /** アプリ別データの親ディレクトリ */
    private static final String COM_DIR_PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/";

    /** メール送信可能なファイルサイズの最大値 */
    private int maxMail = 100 * 1024;

    /**
     * Shared by DelTask, GetListItemTask, GetChildItemTask, GetChildItemCloseTask and
     * SendMailTask. Each onPreExecute replaces it with a new spinner, and each onPostExecute
     * dismisses it and sets it back to null. A task that finishes while another is running
     * therefore dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set by SendMailTask to the race year and month-day joined with a ".csv" suffix. The file is
     * written under COM_DIR_PATH plus the package name plus BAL_PATH and is attached from the same
     * path.
     */
    private String fileName;

    /**
     * Delete mode read by DelTask: 0 means no pending delete, 1 deletes every row and 2 deletes
     * the checked rows. The cancel buttons and DelTask.onPostExecute put it back to 0.
     */
    private int deleteTap = 0;

    /**
     * True when some checked child row sits under an unchecked parent. In that case the
     * selected-delete button asks for a second confirmation before the parent is split.
     */
    private Boolean delChildFlg = false;
    /**
     * Races whose odds refresh failed in updateBalanceDetailList. GetListItemTask hands this list
     * to RaceOddsUtil.oddsUpdateErrorDialog once loading ends.
     */
    private List<HrRaceDto> oddsUpdateError;
    /**
     * Races for which RaceOddsUtil.updateRace returned false. updateBalanceDetailList skips the
     * race-info copy for each of them.
     */
    private List<HrRaceDto> raceUpdateError;
    /**
     * Race year at index 0 and month-day at index 1, taken from the intent. Loading, totals,
     * deletion and mail all query by these two values.
     */
    private String[] gloRaceYmd;
    /**
     * Debounce flag behind execute(). True lets the next tap through; it stays false while the
     * one-second lock started by exclusive() is running.
     */
    boolean chickChk = true;

    /**
     * Builds the screen and wires its buttons. The list itself is filled later by GetListItemTask,
     * so listItems and adapter stay null until that task posts its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_detail);

        // ファイル削除
        RaceOddsUtil.removeFiles(this);

        // The two extras together form the date in year plus month-day form that every query here
        // uses. A missing extra leaves null in gloRaceYmd.
        Intent intent = getIntent();
        String raceY = intent.getStringExtra("raceY");
        String raceMd = intent.getStringExtra("raceMd");

        listView = (ListView) findViewById(R.id.balanceDetailList);

        // フッター追加
        View footView = LayoutInflater.from(this).inflate(R.layout.balance_detail_footer, null);
        // The footer is added before any adapter is set, which older ListView versions require for
        // footer views.
        listView.addFooterView(footView);

        // 注意文言
        TextView balance_detail_message = (TextView) findViewById(R.id.balance_detail_message);
        // Working mode "1" picks the first notice text; any other value, null included, picks the
        // second.
        if ("1".equals(appBean.getWorkingMode())) {
            balance_detail_message.setText(
                    "この機能は収支管理を行うものです。実際の投票内容は、ネット・UMACAスマート投票照会にてご確認ください。");
        } else {
            balance_detail_message.setText(
                    "上記表示はネット・UMACAスマート投票が正常に完了したことを保証するものではございません。\n"
                            + "※実際に投票されているかは、ネット・UMACAスマート投票照会にてご確認ください。");
        }

        // 収支データ取得
        gloRaceYmd = new String[]{raceY, raceMd};
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks rather than queue
        // behind them on the default serial executor.
        new GetListItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gloRaceYmd);

        // イベントリスナー設定
        Button backButton = (Button) findViewById(R.id.btnDetailReturn);
        // Closes without setting a result itself, so the caller gets whatever result an earlier
        // delete or fetch already set, or the default cancel result.
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 画面を閉じる
                finish();
            }
        });

        // Marks every row currently in listItems, including the children of open parents, and then
        // redraws. Children of closed parents are not in the list and are left untouched.
        Button btnAllSelectBaDetail = (Button) findViewById(R.id.btnAllSelectBaDetail);
        btnAllSelectBaDetail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // execute() drops any tap that comes within one second of the last accepted one;
                // the other buttons and the row icons use the same guard.
                if (!execute()) {
                    return;
                }

                //全選択
                Iterator iter = listItems.iterator();
                while (iter.hasNext()) {
                    BalanceDto balanceDto = (BalanceDto) iter.next();
                    balanceDto.isChecked = true;
                }
                // allCel only notifies and invalidates. The checked state lives in the DTOs, and
                // getView copies it back into each toggle.
                adapter.allCel();
            }
        });

        Button btnClearBaDetail = (Button) findViewById(R.id.btnClearBaDetail);
        btnClearBaDetail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (!execute()) {
                    return;
                }

                //全解除
                for (int i = 0; i < listItems.size(); i++) {
                    listItems.get(i).isChecked = false;
                }
                adapter.allCel();
            }
        });

        Button btnDeleteBaDetail = (Button) findViewById(R.id.btnDeleteBaDetail);
        btnDeleteBaDetail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (!execute()) {
                    return;
                }

                //明細がない場合は処理を抜ける
                if (listItems.size() < 1) return;

                // The dialog's buttons depend on the current selection. With nothing checked it
                // offers deletion of every row; otherwise it offers deletion of the checked rows
                // only.
                AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
                dialog.setTitle("削除");
                dialog.setIcon(R.drawable.icon);
                dialog.setCancelable(false);

                // 子行がチェックされているのに、その親行がチェックされていないかチェックする
                Boolean changeDelDia = false;
                // Reset on each tap so that a value left by an earlier dialog never carries into
                // this one.
                delChildFlg = false;
                for (int i = 0; i < listItems.size(); i++) {
                    BalanceDto balanceDto = listItems.get(i);

                    // A checked child whose parent, found through parentPosition, is unchecked
                    // means the parent must be split. For example, parent at index 2 unchecked and
                    // child at index 4 checked sets delChildFlg to true.
                    if (listItems.get(i).childFlg && listItems.get(i).isChecked && !listItems.get(listItems.get(i).parentPosition).isChecked) {
                        delChildFlg = true;
                    }

                    if (balanceDto.isChecked) {
                        changeDelDia = true;
                    }
                }

                dialog.setMessage(R.string.MSG_ALERT_BALANCE_DETAIL_DEL);

                // With no checked row only the delete-all button is added, and DelTask runs with
                // deleteTap 1.
                if (!changeDelDia) {
                    dialog.setPositiveButton("全て削除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int which) {
                            deleteTap = 1;
                            new DelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    });
                } else {
                    // With checked rows the neutral button is used instead, so delete-all is not
                    // offered. deleteTap is set to 2 before any second dialog so that DelTask sees
                    // the mode.
                    dialog.setNeutralButton("選択行を削除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog3, int which) {
                            deleteTap = 2;
                            // The split confirmation appears only when delChildFlg is set.
                            // Declining it resets deleteTap, and nothing is deleted.
                            if (delChildFlg) {
                                AlertDialog.Builder dialog4 = new AlertDialog.Builder(BalanceDetailActivity.this);
                                dialog4.setTitle("選択行削除");
                                dialog4.setIcon(R.drawable.icon);
                                dialog4.setCancelable(false);
                                dialog4.setMessage("選択行にボックス,フォーメーション,流しの個々の買い目が含まれています。個別の買い目を削除するには分割する必要があります。分割して削除しますか？");
                                dialog4.setPositiveButton("削除", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog5, int which) {
                                        new DelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                    }
                                });
                                dialog4.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog6, int which) {
                                        deleteTap = 0;
                                    }
                                });
                                dialog4.create().show();
                            } else {
                                new DelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }
                    });
                }
                // Cancel leaves the database and the list as they were and clears the pending
                // mode.
                dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog4, int which) {
                        deleteTap = 0;
                    }
                });
                dialog.create().show();
            }
        });

        Button btnMail = (Button) findViewById(R.id.btnMail);
        btnMail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 33 and later all three media read permissions must be granted first. A
                // missing one triggers a request, and the mail is retried from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 33) {
                    int videoPermission = checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
                    int imagePermission = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
                    int audioPermission = checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
                    if (videoPermission != PackageManager.PERMISSION_GRANTED
                            || imagePermission != PackageManager.PERMISSION_GRANTED
                            || audioPermission != PackageManager.PERMISSION_GRANTED) {
                        String[] plist = new String[]{
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_AUDIO
                        };
                        // 写真、メディア、ファイルへのアクセス
                        requestPermissions(plist, GET_WRITE_EXTERNAL_STORAGE_PERMISSION);
                        return;
                    }
                }
                // WRITE_EXTERNAL_STORAGE is checked on every API level after the media check. It
                // uses the same request code, so both requests arrive in the same case of
                // onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] plist = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // 写真、メディア、ファイルへのアクセス
                    requestPermissions(plist, GET_WRITE_EXTERNAL_STORAGE_PERMISSION);
                    return;
                }
                // Reached only when every permission checked above is already granted.
                callMailSendTask();
            }
        });

        Button btnGetBalanceDialog = (Button) findViewById(R.id.btnGetBalanceDetail);
        btnGetBalanceDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // appBean is fetched again from the application context before the top page URL is
                // read from it.
                appBean = (GalveVexApplication) getApplicationContext();
                // AuthUtil.isAuth decides from the top page URL. A false result shows the dialog
                // for code "8" instead of fetching.
                if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {
                    // 認証失敗エラーダイアログの表示
                    showErrorDialog("8");
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
                dialog.setTitle("収支データの取得");
                dialog.setIcon(android.R.drawable.ic_dialog_info);

                if ("1".equals(appBean.getWorkingMode())) {
                    dialog.setMessage("JRA-VANに保存された収支データを8日分取得します。\n\n"
                            + "現在端末に保存されている収支データが更新されます。\nよろしいですか？\n\n"
                            + "※JRA-VANに保存された収支データを取得します。\n実際の投票内容は、ネット・UMACAスマート投票照会にてご確認ください。");
                } else {
                    dialog.setMessage("JRA-VANに保存された収支データを8日分取得します。\n\n"
                            + "現在端末に保存されている収支データが更新されます。\nよろしいですか？\n\n"
                            + "※JRA-VANに保存された収支データを取得します。\n"
                            + "収支リストの買い目が実際に投票されているかは、ネット・UMACAスマート投票照会から確認してください。");
                }

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // GetBalanceTask takes no parameters; the empty array only satisfies the
                        // varargs signature.
                        new GetBalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    }
                });
                dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセルの場合は何もしない
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        });
    }

    /**
     * Checks that there is something to mail and prepares the CSV directory. It then starts
     * SendMailTask, which attaches a file only if the directory exists afterwards.
     */
    private void callMailSendTask() {
        // アイテムが存在しない場合
        if (listItems.size() <= 0) {
            return;
        }

        // The path is the shared external storage root plus Android/data/, the package name and
        // balance/.
        File comDir = new File(COM_DIR_PATH + this.getPackageName() + BAL_PATH);

        // ディレクトリが存在しない場合は作成します。
        if (!comDir.exists()) {
            // Androidのバージョンが10以上の場合
            if (Build.VERSION.SDK_INT > 28 && !comDir.getParentFile().exists()) {
                // Runs only above API 28 and only when the package directory under Android/data is
                // missing. The external cache directory is looked up and delete() is called on it
                // before mkdirs runs.
                File dir = getExternalCacheDir();
                dir.delete();
            }
            // The mkdirs result is not used here; the exists() test below makes the decision.
            comDir.mkdirs();
        }

        // If the directory now exists, the mail is prepared with the CSV attachment straight away.
        if (comDir.exists()) {
            new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            // CSV添付不可の場合は、確認ダイアログを表示する
            AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
            dialog.setTitle("メール送信");
            dialog.setIcon(android.R.drawable.ic_dialog_info);

            dialog.setMessage("SDカードが使用できないため、収支CSVファイルを添付できません。");

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // After the user acknowledges, SendMailTask still runs. It finds the directory
                    // missing and sends the body text without a CSV.
                    new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            });

            dialog.create().show();
        }
    }

    /**
     * Rechecks with checkSelfPermission rather than reading grantResults, so mailing starts only
     * when the required permissions are granted at this moment. An empty grantResults, as when the
     * request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GET_WRITE_EXTERNAL_STORAGE_PERMISSION:
                // On API 33 and later only the three media permissions are rechecked here before
                // mailing.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (grantResults.length > 0) {
                        int videoPermission = checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
                        int imagePermission = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
                        int audioPermission = checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
                        if (videoPermission == PackageManager.PERMISSION_GRANTED
                                && imagePermission == PackageManager.PERMISSION_GRANTED
                                && audioPermission == PackageManager.PERMISSION_GRANTED) {
                            // メール送信
                            callMailSendTask();
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)
                                && shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)
                                && shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO)) {
                            // 権限が許可されなかった場合
                            alertMessage("本機能を使用するためには、" +
                                    "「写真、メディア、ファイルへのアクセス」の許可が必要となります。\n" +
                                    "お手数ですが、再度ボタンをタップしていただき、権限の許可をお願い致します。");
                        } else {
                            // Reached when a permission was denied and the rationale call returned
                            // false for at least one of them. Android returns false after "don't
                            // ask again", so the message points to the system settings.
                            alertMessage("本機能を使用するためには、" +
                                    "「写真、メディア、ファイルへのアクセス」の許可が必要となります。\n" +
                                    "お手数ですが、端末の設定画面＞アプリ＞JRA-VANと進み、ストレージ権限の許可をお願い致します。");
                        }
                    }
                } else {
                    // Before API 33 only WRITE_EXTERNAL_STORAGE decides whether the mail goes
                    // ahead.
                    if (grantResults.length > 0) {
                        int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            // メール送信
                            callMailSendTask();
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // 権限が許可されなかった場合
                            alertMessage("本機能を使用するためには、" +
                                    "「写真、メディア、ファイルへのアクセス」の許可が必要となります。\n" +
                                    "お手数ですが、再度ボタンをタップしていただき、権限の許可をお願い致します。");
                        } else {
                            alertMessage("本機能を使用するためには、" +
                                    "「写真、メディア、ファイルへのアクセス」の許可が必要となります。\n" +
                                    "お手数ですが、端末の設定画面＞アプリ＞JRA-VANと進み、ストレージ権限の許可をお願い致します。");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable permission error whose OK button has no follow-up action.
     */
    private void alertMessage(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setTitle("権限エラー");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * 収支データ削除
     */
    public class DelTask extends AsyncTask<String, Integer, String> {

        /**
         * Rows picked in doInBackground and removed from the adapter in onPostExecute, because
         * adapter changes have to happen on the UI thread.
         */
        private final List<BalanceDto> removeItems = new ArrayList<BalanceDto>();

        @Override
        public void onPreExecute() {

            // With reSyncRunFlg set, this run only repeats the upload, so the spinner says it is
            // syncing rather than deleting.
            if (reSyncRunFlg) {
                mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("同期処理中です...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else {
                mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("削除中...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        public String doInBackground(String... params) {
            // Always returns null. The sync outcome travels through the returnValue field instead.
            String date = null;

            BalanceDao balanceDao = new BalanceDao(BalanceDetailActivity.this);
            // ファイル削除用の日付リスト
            HashMap<String, String> fileDateList = new HashMap<String, String>();

            // A resync skips all database deletions. The deletions of the first run were already
            // made before its put() call, so only the upload is repeated.
            if (!reSyncRunFlg) {
                // 全て削除
                if (deleteTap == 1) {
                    // Delete-all marks every row checked so the removal pass below drops it from
                    // the list. Only parent rows are deleted by id; child rows are skipped here
                    // and leave only through that removal pass.
                    for (int i = 0; i < listItems.size(); i++) {
                        BalanceDto deleteData = listItems.get(i);
                        deleteData.isChecked = true;
                        if (deleteData.childFlg) continue;
                        balanceDao.deleteBalanceKari(deleteData.id);
                    }

                    // 選択行を削除
                } else if (deleteTap == 2) {
                    // Selected delete treats a parent and its open children as one group. Child
                    // rows are handled through their parent, and the index then jumps past the
                    // whole group.
                    for (int i = 0; i < listItems.size(); i++) {
                        BalanceDto deleteData = listItems.get(i);

                        // Example: a parent at index 2 has childCount 3 (children at 3, 4 and 5),
                        // and only child 4 is checked. saveItems becomes children 3 and 5, and the
                        // parent is marked checked and deleted by id. Because 2 differs from 3,
                        // the two survivors are inserted again under the parent's
                        // balanceHistoryId, id and registTime.
                        if (deleteData.childFlg == true) {
                            ArrayList<BalanceDto> saveItems = new ArrayList<BalanceDto>();
                            int itemLocation = deleteData.parentPosition;

                            // 親行が選択状態ならば配下の子行も選択状態にする
                            if (listItems.get(deleteData.parentPosition).isChecked) {
                                // A checked parent takes all its children with it, so each one is
                                // marked for removal from the list.
                                for (int ic = 1; ic <= listItems.get(itemLocation).childCount; ic++) {
                                    listItems.get(itemLocation + ic).isChecked = true;
                                }

                            } else {
                                // For an unchecked parent, unchecked children are kept for
                                // reinsertion, and any checked child marks the parent for
                                // deletion.
                                for (int ic = 1; ic <= listItems.get(itemLocation).childCount; ic++) {
                                    BalanceDto childsave = listItems.get(itemLocation + ic);
                                    // 選択されていない子行の場合は残すようにする
                                    if (listItems.get(itemLocation + ic).isChecked == false) {
                                        saveItems.add(childsave);
                                    } else {
                                        listItems.get(itemLocation).isChecked = true;
                                    }
                                }
                            }

                            // 配下の子行の選択処理終了
                            if (listItems.get(itemLocation).isChecked) {
                                // Reached only if the parent was checked or became checked above.
                                // If no child was checked, nothing in this group is deleted.
                                balanceDao.deleteBalanceKari(listItems.get(itemLocation).id);

                                // 残す子行がない場合は削除のみ
                                if (saveItems.size() == 0) {

                                    // 子行の配列内の個数と親行の子行の個数があえば何もしない
                                } else if (listItems.get(deleteData.parentPosition).childCount == saveItems.size()) {
                                    ;
                                    // 親行と子行の個数が合わなければ残す
                                } else {
                                    balanceDao.insert(saveItems, listItems.get(deleteData.parentPosition).balanceHistoryId
                                            , listItems.get(deleteData.parentPosition).id, listItems.get(deleteData.parentPosition).registTime);
                                }
                            }
                            // Sets i to the last child's index, so the loop's increment moves to
                            // the row after the group. A parent at 2 with 3 children gives i = 5,
                            // and the next row read is 6.
                            i = listItems.get(itemLocation).childCount + itemLocation;

                        } else if (deleteData.isChecked == true) {
                            balanceDao.deleteBalanceKari(deleteData.id);
                        }
                    }
                }
            }

            BalanceSyncUtil sync = new BalanceSyncUtil(BalanceDetailActivity.this);
            // put() runs after any deletion, on a resync too. Its result stays in returnValue for
            // checkBalanceUpdateResult on the UI thread.
            returnValue = sync.put();

            // Walks backwards over the rows. Every checked row is collected and removed from the
            // adapter on the UI thread, children included.
            for (int j = listItems.size() - 1; j >= 0; j--) {
                BalanceDto deleteData = listItems.get(j);
                if (deleteData.isChecked) {
                    // Each checked row adds its year plus month-day as both key and value, so the
                    // map works as a set. Several rows from one date give a single entry.
                    removeItems.add(deleteData);

                    // ファイル削除可能な日付を保持しておく
                    fileDateList.put(deleteData.raceY + deleteData.raceMd, deleteData.raceY + deleteData.raceMd);

                }
            }

            // ファイル削除
            RaceOddsUtil.removeUnusedData(BalanceDetailActivity.this, fileDateList);

            // 収支サマリー更新
            sumListItem = balanceDao.getSum(gloRaceYmd[0], gloRaceYmd[1]);

            return date;
        }

        @Override
        public void onPostExecute(String date) {

            // The adapter wraps listItems, so each remove also takes the row out of listItems.
            // setSummaryView below then renumbers what remains.
            for (BalanceDto removeItem : removeItems) {
                adapter.remove(removeItem);
            }

            setSummaryView();

            // 明細更新
            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            // Reset only once a run has finished. A resync started from checkBalanceUpdateResult
            // reads reSyncRunFlg, not this value.
            deleteTap = 0;

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // 結果を設定
            Intent intent = new Intent();
            // RESULT_OK is set whenever a delete run finishes, whatever put() returned.
            setResult(RESULT_OK, intent);

            // 同期処理実行後の確認
            checkBalanceUpdateResult();
        }
    }

    /**
     * 同期処理実行後の結果を確認
     */
    private void checkBalanceUpdateResult() {

        // Only "9" counts as a failed sync. Any other value, null included, clears reSyncRunFlg.
        if ("9".equals(returnValue)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
            dialog.setTitle("同期に失敗しました");
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setMessage("ネットワーク接続をご確認の上、「再同期」ボタンを押してください。");
            dialog.setPositiveButton("再同期", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reruns DelTask with reSyncRunFlg set, so it repeats only the upload
                    // and the list pruning. The flag stays set until a run ends without "9" or the
                    // user cancels.
                    reSyncRunFlg = true;
                    new DelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            });

            dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // キャンセルの場合は何もしない
                    dialog.dismiss();
                    reSyncRunFlg = false;

                }
            });
            dialog.create().show();

        } else {
            reSyncRunFlg = false;
        }

    }

    /**
     * 収支データを表示
     */
    public class GetListItemTask extends AsyncTask<String, Integer, List<BalanceDto>> {

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("読み込み中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public List<BalanceDto> doInBackground(String... params) {
            // updateBalanceDetailList also fills listItems, sumListItem, hrRaceItems and
            // oddsUpdateError as side effects, and onPostExecute relies on them.
            return updateBalanceDetailList();
        }

        @Override
        public void onPostExecute(List<BalanceDto> success) {

            // Skips all view work once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // The adapter is built on listItems itself, the same object that success refers to.
            // Notify-on-change is off, so inserts and removes wait for an explicit
            // notifyDataSetChanged.
            adapter = new BalanceDetailAdapter(BalanceDetailActivity.this, R.layout.balance_detail_list, listItems);
            adapter.setNotifyOnChange(false);
            listView.setAdapter(adapter);

            // 開催日の表示
            TextView balDetailRaceDate = (TextView) findViewById(R.id.balDetailRaceDate);

            // The date label comes from the first row plus the weekday looked up by yobiCd. With
            // no rows the label keeps whatever the layout holds.
            if (success.size() > 0) {
                Date raceDate = DateUtil.convertYYYYMMDDToDate(success.get(0).raceY + success.get(0).raceMd);
                balDetailRaceDate.setText(DateUtil.formatDate(raceDate, "yyyy/MM/dd") + Constants.YOBI.get(success.get(0).yobiCd));
            }

            setSummaryView();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // The hint uses the requested date from gloRaceYmd, which is known even when no rows
            // were loaded.
            String raceYMDString = gloRaceYmd[0] + gloRaceYmd[1];
            Date raceYMD = DateUtil.convertYYYYMMDDToDate(raceYMDString);
            String strRaceYMD = DateUtil.formatDate(raceYMD, "yyyy/MM/dd");
            String infoMessage = "「戻る」をタップし、再度 " + strRaceYMD + " をタップしてください。";
            RaceOddsUtil.oddsUpdateErrorDialog(BalanceDetailActivity.this, oddsUpdateError, infoMessage);
        }
    }

    /**
     * サマリーの表示
     */
    @SuppressLint("SetTextI18n")
    private void setSummaryView() {

        // サマリーの表示
        if (sumListItem.size() > 0) {
            // sumListItem is read by index. Index 0 fills two views, index 1 the money total,
            // index 2 the payout total, index 3 is shown as it is, and indexes 4 and 5 are
            // formatted. formatter adds the default locale's grouping, so 1234567 shows as
            // 1,234,567 where commas are used.
            TextView balDetailKonyuzumi = (TextView) findViewById(R.id.balDetailKonyuzumi);
            balDetailKonyuzumi.setText(formatter.format(sumListItem.get(0)));

            TextView balTotalCount = (TextView) findViewById(R.id.balTotalCount);
            balTotalCount.setText(formatter.format(sumListItem.get(0)));

            TextView balTotalMoney = (TextView) findViewById(R.id.balTotalMoney);
            balTotalMoney.setText(formatter.format(sumListItem.get(1)));

            TextView balTotalPayout = (TextView) findViewById(R.id.balTotalPayout);
            balTotalPayout.setText(formatter.format(sumListItem.get(2)));

            TextView balDetailKaishu = (TextView) findViewById(R.id.balDetailKaishu);
            balDetailKaishu.setText(String.valueOf(sumListItem.get(3)));

            TextView balDetailShushi = (TextView) findViewById(R.id.balDetailShushi);
            balDetailShushi.setText(formatter.format(sumListItem.get(4)));

            TextView balTotalChildCount = (TextView) findViewById(R.id.balTotalChildCount);
            balTotalChildCount.setText(formatter.format(sumListItem.get(5)));
        }

        // With no rows left, the four action buttons are disabled, so an emptied list cannot be
        // selected, deleted or mailed.
        if (listItems.size() > 0) {
            findViewById(R.id.btnAllSelectBaDetail).setEnabled(true);
            findViewById(R.id.btnClearBaDetail).setEnabled(true);
            findViewById(R.id.btnDeleteBaDetail).setEnabled(true);
            findViewById(R.id.btnMail).setEnabled(true);
        } else {
            findViewById(R.id.btnAllSelectBaDetail).setEnabled(false);
            findViewById(R.id.btnClearBaDetail).setEnabled(false);
            findViewById(R.id.btnDeleteBaDetail).setEnabled(false);
            findViewById(R.id.btnMail).setEnabled(false);
        }

        /// 親No.をセット
        int parentPos = 0;
        // Renumbers rows in display order. Each parent gets the next number, and each child copies
        // its parent's number and records the parent's index. Rows parent, child, child, parent
        // get numbers 1, 1, 1, 2, and both children get parentPosition 0.
        int parentNo = 1;
        for (int i = 0; i < listItems.size(); i++) {
            // adapter.getItem reads the same list as listItems, so the adapter must already exist.
            // Every caller creates it or has it before calling here.
            BalanceDto item = adapter.getItem(i);
            if (!item.childFlg) {
                item.no = parentNo;
                parentNo += 1;
                parentPos = i;
                continue;
            }
            item.no = parentNo - 1;
            item.parentPosition = parentPos;
        }
    }

    /**
     * エラー表示
     */
    private void showErrorDialog(String outFlg) {
        // 認証エラーダイアログ表示
        if ("8".equals(outFlg)) {
            // Code "8" offers a path to registration and "9" offers a retry; any other code shows
            // nothing.
            AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
            dialog.setTitle("収支を取得できません");
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setMessage("収支を取得していただくには、有料コースのご購入が必要です。\n"
                    + "JRA-VAN IDが未登録の場合は、まず登録を行ってください。");
            dialog.setPositiveButton("登録/購入を行う", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(BalanceDetailActivity.this, BrowserActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The active web view is pointed at the top page before BrowserActivity
                    // starts, and this screen then finishes.
                    appBean.getActiveView().loadUrl(appBean.getTopPageUrl());
                    startActivity(intent);
                    finish();
                }
            });
            dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // キャンセルの場合は何もしない
                    dialog.dismiss();
                }
            });
            dialog.create().show();

            return;
        }

        // 同期エラーダイアログ
        if ("9".equals(outFlg)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this);
            dialog.setTitle("取得失敗");
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setMessage("データが取得できませんでした。ネットワーク異常による応答失敗が考えられます。\n"
                    + "ネットワーク接続状況をお確かめの上、再度取得を行ってください。");
            dialog.setPositiveButton("再取得", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retry starts a fresh GetBalanceTask with the same empty arguments.
                    new GetBalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }
            });
            dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // キャンセルの場合は何もしない
                    dialog.dismiss();
                }
            });
            dialog.create().show();

            return;
        }

    }

    /**
     * リストを更新
     */
    private List<BalanceDto> updateBalanceDetailList() {
        // Runs on a worker thread. It refreshes race data, then payouts, then odds, and finally
        // rereads the rows, totals and results for gloRaceYmd.
        BalanceDao balanceDao = new BalanceDao(BalanceDetailActivity.this);
        // getRaceYPara is called without the date, unlike the odds and detail queries further
        // down.
        List<BalanceDto> balanceList = balanceDao.getRaceYPara();
        HrRaceDao hrRaceDao = new HrRaceDao(BalanceDetailActivity.this);
        HrRaceDto raceDto, hrRaceDto = new HrRaceDto();
        Map<String, String> shikiMap;

        // レース数分ループ
        shikiMap = new HashMap<String, String>();
        // Both error lists are recreated on each run, so only failures from this refresh are
        // reported.
        oddsUpdateError = new ArrayList<HrRaceDto>();
        raceUpdateError = new ArrayList<HrRaceDto>();

        for (BalanceDto dto : balanceList) {
            raceDto = RaceOddsUtil.getRaceDto(dto);
            // A failed race update is recorded, and the race's results are not copied into the
            // balance rows.
            if (!RaceOddsUtil.updateRace(BalanceDetailActivity.this, raceDto)) {
                raceUpdateError.add(raceDto);
                continue;
            }

            List<HrRaceDto> hrRaceDtoList;
            hrRaceDtoList = hrRaceDao.getHrRace(raceDto.raceY, raceDto.raceMd);
            for (HrRaceDto dto1 : hrRaceDtoList) {
                // Each result returned for that race's date is passed to updateRaceInfo with the
                // flags shown.
                balanceDao.updateRaceInfo(dto1, true, false, false);
            }
        }

        // Rows from getUpdatePayout(null) get their payout refreshed one by one; the result of
        // each call is not used.
        List<BalanceDto> balToutList = balanceDao.getUpdatePayout(null);
        for (BalanceDto dto : balToutList) {
            RaceOddsUtil.updatePayout(BalanceDetailActivity.this, RaceOddsUtil.getRaceDto(dto));
        }

        // Odds rows for the shown date are grouped by race, so each race's odds are fetched once
        // for all its bet types.
        List<BalanceDto> balOddsList = balanceDao.getOddsYPara(gloRaceYmd[0], gloRaceYmd[1]);

        // A group ends when any of the six race keys differs from the previous row, so rows of one
        // race must come in one run. Rows (R1, type 4), (R1, type 6), (R2, type 4) flush R1 with
        // types 4 and 6 when R2 arrives, and flush R2 with type 4 after the loop.
        for (BalanceDto dto : balOddsList) {
            // レース情報が異なる場合
            if (!dto.raceY.equals(hrRaceDto.raceY) ||
                    !dto.raceMd.equals(hrRaceDto.raceMd) ||
                    !dto.raceHi.equals(hrRaceDto.raceHi) ||
                    !dto.raceKai.equals(hrRaceDto.raceKai) ||
                    !dto.raceJoCd.equals(hrRaceDto.raceJoCd) ||
                    !dto.raceNo.equals(hrRaceDto.raceNo)) {

                // The new race becomes current only after the previous group is flushed below. The
                // raceY test keeps the starting placeholder from being sent as a race.
                raceDto = RaceOddsUtil.getRaceDto(dto);

                // 初回以外
                if (hrRaceDto.raceY != null) {
                    // オッズ一括更新
                    if (!RaceOddsUtil.updateOdds(this, hrRaceDto, shikiMap)) {
                        oddsUpdateError.add(hrRaceDto);
                    } else {
                        // オッズ取得済フラグ更新
                        RaceOddsUtil.updateOddsFlg(this, hrRaceDto);
                    }
                }

                // Map生成
                shikiMap = new HashMap<String, String>();

                // 現在のレースを保持
                hrRaceDto = raceDto;
            }

            // オッズリスト設定
            String kbn = dto.shikibetsu;
            // The map is used as a set of bet-type codes, so a repeated code adds nothing.
            shikiMap.put(kbn, kbn);
        }

        // オッズ更新
        if (shikiMap.size() > 0) {
            // オッズ一括更新
            if (!RaceOddsUtil.updateOdds(this, hrRaceDto, shikiMap)) {
                // Handles the last group only. With no odds rows the map stays empty, and this
                // final flush is skipped.
                oddsUpdateError.add(hrRaceDto);
            } else {
                // オッズ取得済フラグ更新
                RaceOddsUtil.updateOddsFlg(this, hrRaceDto);
            }
        }

        // リスト取得
        listItems = balanceDao.getDetail(gloRaceYmd[0], gloRaceYmd[1], null);

        // サマリー取得
        sumListItem = balanceDao.getSum(gloRaceYmd[0], gloRaceYmd[1]);

        // 結果取得
        hrRaceItems = hrRaceDao.getHrRace(gloRaceYmd[0], gloRaceYmd[1]);

        // CSVディレクトリを作成(SDカードマウント判定用)
        File comDir = new File(COM_DIR_PATH + this.getPackageName() + BAL_PATH);

        // ディレクトリが存在しない場合は作成します
        if (!comDir.exists()) {
            comDir.mkdirs();
        }

        // Returns the same list object now stored in listItems.
        return listItems;
    }

    /**
     * 払戻チェック
     *
     * @return long[]
     */
    private long[] retPayout(String kaime, String shikiBetu, HrRaceDto hrRaceDto, long money, Double odds, String setDataKbn, String haraiFlg, OddsDao odao) {
        // Result is {payout, paid flag}. The flag is 1 only on paths that go through getPayout;
        // amounts parsed in the switch keep flag 0.
        long[] ret = {0, 0};

        // Data kind "9" returns the stake itself with the flag set, before any result is looked
        // at.
        if ("9".equals(setDataKbn)) {
            // データ区分9の場合は購入金額をそのまま払戻とする
            ret = getPayout(String.valueOf(money));
            return ret;
        }

        // Without haraiFlg "1", nothing is paid yet and the result is {0, 0}.
        if (!"1".equals(haraiFlg)) {
            ret[0] = 0;
            ret[1] = 0;
            return ret;
        }
        // Null odds return the stake with the flag set, the same as data kind "9".
        if (odds == null) {
            ret = getPayout(String.valueOf(money));
            return ret;
        }

        // 買い目を切り取る
        String del = "-";
        String[] kaimes;

        // Bet types other than 6 and 8 split on "-". Type 3 keeps the parts as written. The others
        // pad to two digits and sort, so "12-3" becomes ["03", "12"] and the entry order does not
        // matter.
        if (!(shikiBetu.equals("6") || shikiBetu.equals("8"))) {
            // 馬単、三連単以外は必要なものをソートしておく
            if (shikiBetu.equals("3")) {
                // 枠連はそのまま
                kaimes = kaime.split(del);
            } else {
                // 2桁に揃えてソート
                kaimes = kaime.split(del);

                for (int i = 0; i < kaimes.length; i++) {
                    if (kaimes[i].length() < 2) {
                        kaimes[i] = "0" + kaimes[i];
                    }
                }
                Arrays.sort(kaimes);
            }

        } else {
            // Types 6 and 8 split on the arrow and keep their order after padding, so "3→12" gives
            // ["03", "12"].
            del = "→";
            kaimes = kaime.split(del);
            for (int i = 0; i < kaimes.length; i++) {
                if (kaimes[i].length() < 2) {
                    kaimes[i] = "0" + kaimes[i];
                }
            }
        }

        // Integer.valueOf throws NumberFormatException for a non-numeric bet type. A number
        // outside 1 to 8 skips the switch, and a payout of 0 is scaled.
        switch (Integer.valueOf(shikiBetu)) {
            // When no slot holds "00", the bet's number is compared with each slot, and the first
            // match gives the amount. If any slot is "00", the first such slot's amount is
            // returned through getPayout with the flag set, whatever the bet.
            case 1:
                // 単勝
                if (!"00".equals(hrRaceDto.tanNo1) && !"00".equals(hrRaceDto.tanNo2) && !"00".equals(hrRaceDto.tanNo3)) {

                    if (hrRaceDto.tanNo1.equals(kaimes[0])) {
                        // parseInt throws NumberFormatException if the stored amount is not a
                        // plain integer; this holds for every amount parsed in this switch.
                        ret[0] = Integer.parseInt(hrRaceDto.tanGaku1);
                    } else if (hrRaceDto.tanNo2.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.tanGaku2);
                    } else if (hrRaceDto.tanNo3.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.tanGaku3);
                    }
                } else {
                    if ("00".equals(hrRaceDto.tanNo1)) {
                        ret = getPayout(hrRaceDto.tanGaku1);
                    } else if ("00".equals(hrRaceDto.tanNo2)) {
                        ret = getPayout(hrRaceDto.tanGaku2);
                    } else if ("00".equals(hrRaceDto.tanNo3)) {
                        ret = getPayout(hrRaceDto.tanGaku3);
                    }
                }

                break;

            // Unlike the other cases these are separate ifs, so when a number appears in several
            // slots the last matching slot wins.
            case 2:
                // 複勝
                if (!"00".equals(hrRaceDto.fukuNo1) && !"00".equals(hrRaceDto.fukuNo2) && !"00".equals(hrRaceDto.fukuNo3) && !"00".equals(hrRaceDto.fukuNo4) && !"00".equals(hrRaceDto.fukuNo5)) {
                    if (hrRaceDto.fukuNo1.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.fukuGaku1);
                    }
                    if (hrRaceDto.fukuNo2.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.fukuGaku2);
                    }
                    if (hrRaceDto.fukuNo3.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.fukuGaku3);
                    }
                    if (hrRaceDto.fukuNo4.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.fukuGaku4);
                    }
                    if (hrRaceDto.fukuNo5.equals(kaimes[0])) {
                        ret[0] = Integer.parseInt(hrRaceDto.fukuGaku5);
                    }
                } else {
                    if ("00".equals(hrRaceDto.fukuNo1)) {
                        ret = getPayout(hrRaceDto.fukuGaku1);
                    } else if ("00".equals(hrRaceDto.fukuNo2)) {
                        ret = getPayout(hrRaceDto.fukuGaku2);
                    } else if ("00".equals(hrRaceDto.fukuNo3)) {
                        ret = getPayout(hrRaceDto.fukuGaku3);
                    } else if ("00".equals(hrRaceDto.fukuNo4)) {
                        ret = getPayout(hrRaceDto.fukuGaku4);
                    } else if ("00".equals(hrRaceDto.fukuNo5)) {
                        ret = getPayout(hrRaceDto.fukuGaku5);
                    }
                }

                break;

            // Frame pairs are matched through ScreenViewTracker.matchesPair against the three
            // result slots in turn, and the first match wins.
            case 3:
                // 枠連
                if (!"00".equals(hrRaceDto.wakuNo1) && !"00".equals(hrRaceDto.wakuNo2) && !"00".equals(hrRaceDto.wakuNo3)) {

                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wakuNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wakuGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wakuNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wakuGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wakuNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wakuGaku3);
                    } else if ((kaimes[0] + kaimes[1]).length() == 2) {
                        // No slot matched, and both frame numbers are one character each. If
                        // odao.isHenkanWaku holds for either frame the unit price of 100 is used;
                        // otherwise a bet on the same frame twice is checked with isHenkanDWaku.
                        if (odao.isHenkanWaku(kaimes[0], hrRaceDto) || odao.isHenkanWaku(kaimes[1], hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        } else if (kaimes[0].equals(kaimes[1])) {
                            // 同枠の場合同枠配当を取得
                            if (odao.isHenkanDWaku(kaimes[0], hrRaceDto)) {
                                ret[0] = UNIT_PRICE;
                            }
                        }
                    }
                } else {
                    if ("00".equals(hrRaceDto.wakuNo1)) {
                        ret = getPayout(hrRaceDto.wakuGaku1);
                    } else if ("00".equals(hrRaceDto.wakuNo2)) {
                        ret = getPayout(hrRaceDto.wakuGaku2);
                    } else if ("00".equals(hrRaceDto.wakuNo3)) {
                        ret = getPayout(hrRaceDto.wakuGaku3);
                    }
                }

                break;

            // Horse pairs use "0000" as the slot marker. Otherwise the first slot that matchesPair
            // accepts gives the amount.
            case 4:
                // 馬連
                if (!"0000".equals(hrRaceDto.umaNo1) && !"0000".equals(hrRaceDto.umaNo2) && !"0000".equals(hrRaceDto.umaNo3)) {
                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.umaNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.umaGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.umaNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.umaGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.umaNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.umaGaku3);
                    } else if ((kaimes[0] + kaimes[1]).length() == 4) {
                        // 上記if文で該当なしかつ4桁の場合
                        // ０サプレス処理(配当情報は０サプレスが掛かる)
                        String num1 = StringUtil.toZeroSuppress(kaimes[0]);
                        String num2 = StringUtil.toZeroSuppress(kaimes[1]);
                        // Four characters means two padded numbers. Both are zero-suppressed with
                        // StringUtil before odao.isHenkanUma is asked about each, and a hit on
                        // either pays UNIT_PRICE.
                        if (odao.isHenkanUma(num1, hrRaceDto) || odao.isHenkanUma(num2, hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        }
                    }
                } else {
                    if ("0000".equals(hrRaceDto.umaNo1)) {
                        ret = getPayout(hrRaceDto.umaGaku1);
                    } else if ("0000".equals(hrRaceDto.umaNo2)) {
                        ret = getPayout(hrRaceDto.umaGaku2);
                    } else if ("0000".equals(hrRaceDto.umaNo3)) {
                        ret = getPayout(hrRaceDto.umaGaku3);
                    }
                }

                break;

            // Same scheme as the pair case above, with seven result slots.
            case 5:
                // ワイド
                if (
                        !"0000".equals(hrRaceDto.wideNo1) &&
                                !"0000".equals(hrRaceDto.wideNo2) &&
                                !"0000".equals(hrRaceDto.wideNo3) &&
                                !"0000".equals(hrRaceDto.wideNo4) &&
                                !"0000".equals(hrRaceDto.wideNo5) &&
                                !"0000".equals(hrRaceDto.wideNo6) &&
                                !"0000".equals(hrRaceDto.wideNo7)
                ) {
                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku3);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo4)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku4);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo5)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku5);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo6)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku6);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.wideNo7)) {
                        ret[0] = Integer.parseInt(hrRaceDto.wideGaku7);
                    } else if ((kaimes[0] + kaimes[1]).length() == 4) {
                        // 上記if文で該当なしかつ4桁の場合
                        // ０サプレス処理(配当情報は０サプレスが掛かる)
                        String num1 = StringUtil.toZeroSuppress(kaimes[0]);
                        String num2 = StringUtil.toZeroSuppress(kaimes[1]);
                        if (odao.isHenkanUma(num1, hrRaceDto) || odao.isHenkanUma(num2, hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        }
                    }
                } else {
                    if ("0000".equals(hrRaceDto.wideNo1)) {
                        ret = getPayout(hrRaceDto.wideGaku1);
                    } else if ("0000".equals(hrRaceDto.wideNo2)) {
                        ret = getPayout(hrRaceDto.wideGaku2);
                    } else if ("0000".equals(hrRaceDto.wideNo3)) {
                        ret = getPayout(hrRaceDto.wideGaku3);
                    } else if ("0000".equals(hrRaceDto.wideNo4)) {
                        ret = getPayout(hrRaceDto.wideGaku4);
                    } else if ("0000".equals(hrRaceDto.wideNo5)) {
                        ret = getPayout(hrRaceDto.wideGaku5);
                    } else if ("0000".equals(hrRaceDto.wideNo6)) {
                        ret = getPayout(hrRaceDto.wideGaku6);
                    } else if ("0000".equals(hrRaceDto.wideNo7)) {
                        ret = getPayout(hrRaceDto.wideGaku7);
                    }
                }

                break;

            // The parts keep the entered order from the arrow split, and six result slots are
            // checked.
            case 6:
                // 馬単
                if (!"0000".equals(hrRaceDto.utNo1) &&
                        !"0000".equals(hrRaceDto.utNo2) &&
                        !"0000".equals(hrRaceDto.utNo3) &&
                        !"0000".equals(hrRaceDto.utNo4) &&
                        !"0000".equals(hrRaceDto.utNo5) &&
                        !"0000".equals(hrRaceDto.utNo6)
                ) {
                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku3);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo4)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku4);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo5)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku5);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]), kaimes[1], hrRaceDto.utNo6)) {
                        ret[0] = Integer.parseInt(hrRaceDto.utGaku6);
                    } else if ((kaimes[0] + kaimes[1]).length() == 4) {
                        // 上記if文で該当なしかつ4桁の場合
                        // ０サプレス処理(配当情報は０サプレスが掛かる)
                        String num1 = StringUtil.toZeroSuppress(kaimes[0]);
                        String num2 = StringUtil.toZeroSuppress(kaimes[1]);
                        if (odao.isHenkanUma(num1, hrRaceDto) || odao.isHenkanUma(num2, hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        }
                    }
                } else {
                    if ("0000".equals(hrRaceDto.utNo1)) {
                        ret = getPayout(hrRaceDto.utGaku1);
                    } else if ("0000".equals(hrRaceDto.utNo2)) {
                        ret = getPayout(hrRaceDto.utGaku2);
                    } else if ("0000".equals(hrRaceDto.utNo3)) {
                        ret = getPayout(hrRaceDto.utGaku3);
                    } else if ("0000".equals(hrRaceDto.utNo4)) {
                        ret = getPayout(hrRaceDto.utGaku4);
                    } else if ("0000".equals(hrRaceDto.utNo5)) {
                        ret = getPayout(hrRaceDto.utGaku5);
                    } else if ("0000".equals(hrRaceDto.utNo6)) {
                        ret = getPayout(hrRaceDto.utGaku6);
                    }
                }

                break;

            // For three numbers, the first two are joined in the builder and the third is passed
            // separately to matchesPair. A "000000" marker in any slot returns the first such
            // slot's amount instead.
            case 7:
                // 三連複
                if (!"000000".equals(hrRaceDto.u3fNo1) && !"000000".equals(hrRaceDto.u3fNo2) && !"000000".equals(hrRaceDto.u3fNo3)) {
                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3fNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3fGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3fNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3fGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3fNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3fGaku3);
                    } else if ((kaimes[0] + kaimes[1] + kaimes[2]).length() == 6) {
                        // 上記if文で該当なしかつ6桁の場合
                        // ０サプレス処理(配当情報は０サプレスが掛かる)
                        String num1 = StringUtil.toZeroSuppress(kaimes[0]);
                        String num2 = StringUtil.toZeroSuppress(kaimes[1]);
                        String num3 = StringUtil.toZeroSuppress(kaimes[2]);
                        // Six characters means three padded numbers. A true isHenkanUma for any
                        // one of them pays UNIT_PRICE.
                        if (odao.isHenkanUma(num1, hrRaceDto) || odao.isHenkanUma(num2, hrRaceDto) || odao.isHenkanUma(num3, hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        }
                    }
                } else {
                    if ("000000".equals(hrRaceDto.u3fNo1)) {
                        ret = getPayout(hrRaceDto.u3fGaku1);
                    } else if ("000000".equals(hrRaceDto.u3fNo2)) {
                        ret = getPayout(hrRaceDto.u3fGaku2);
                    } else if ("000000".equals(hrRaceDto.u3fNo3)) {
                        ret = getPayout(hrRaceDto.u3fGaku3);
                    }
                }

                break;

            // Same as the three-number case above, with six slots, applied to the order-keeping
            // arrow split.
            case 8:
                // 三連単
                if (!"000000".equals(hrRaceDto.u3tNo1) &&
                        !"000000".equals(hrRaceDto.u3tNo2) &&
                        !"000000".equals(hrRaceDto.u3tNo3) &&
                        !"000000".equals(hrRaceDto.u3tNo4) &&
                        !"000000".equals(hrRaceDto.u3tNo5) &&
                        !"000000".equals(hrRaceDto.u3tNo6)
                ) {
                    if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo1)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku1);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo2)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku2);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo3)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku3);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo4)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku4);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo5)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku5);
                    } else if (ScreenViewTracker.matchesPair(new StringBuilder().append(kaimes[0]).append(kaimes[1]), kaimes[2], hrRaceDto.u3tNo6)) {
                        ret[0] = Integer.parseInt(hrRaceDto.u3tGaku6);
                    } else if ((kaimes[0] + kaimes[1] + kaimes[2]).length() == 6) {
                        // 上記if文で該当なしかつ6桁の場合
                        // ０サプレス処理(配当情報は０サプレスが掛かる)
                        String num1 = StringUtil.toZeroSuppress(kaimes[0]);
                        String num2 = StringUtil.toZeroSuppress(kaimes[1]);
                        String num3 = StringUtil.toZeroSuppress(kaimes[2]);
                        if (odao.isHenkanUma(num1, hrRaceDto) || odao.isHenkanUma(num2, hrRaceDto) || odao.isHenkanUma(num3, hrRaceDto)) {
                            ret[0] = UNIT_PRICE;
                        }
                    }
                } else {
                    if ("000000".equals(hrRaceDto.u3tNo1)) {
                        ret = getPayout(hrRaceDto.u3tGaku1);
                    } else if ("000000".equals(hrRaceDto.u3tNo2)) {
                        ret = getPayout(hrRaceDto.u3tGaku2);
                    } else if ("000000".equals(hrRaceDto.u3tNo3)) {
                        ret = getPayout(hrRaceDto.u3tGaku3);
                    } else if ("000000".equals(hrRaceDto.u3tNo4)) {
                        ret = getPayout(hrRaceDto.u3tGaku4);
                    } else if ("000000".equals(hrRaceDto.u3tNo5)) {
                        ret = getPayout(hrRaceDto.u3tGaku5);
                    } else if ("000000".equals(hrRaceDto.u3tNo6)) {
                        ret = getPayout(hrRaceDto.u3tGaku6);
                    }
                }

                break;
        }

        // 払戻金は購入金額を100円単位に換算して算出する
        ret[0] = (money / 100) * ret[0];

        // Only the switch paths reach the scaling above, which multiplies by whole 100-yen units
        // of the stake using integer division. A stake of 300 and amount 250 give 750; a stake of
        // 150 gives 250.
        return ret;
    }

    /**
     * 払戻をセット
     * @param  number   払戻金額
     * @return long[]   払戻金額、払戻済フラグ
     */
    public long[] getPayout(String number) {
        // Parses the amount as a long, throwing NumberFormatException for null or non-numeric
        // text, and always sets the paid flag to 1.
        long[] ret = {0, 0};
        //払戻
        ret[0] = Long.parseLong(number);
        //払戻済
        ret[1] = 1;
        return ret;
    }

    /**
     * 収支データ取得
     */
    public final class GetBalanceTask extends AsyncTask<String, Integer, String> {

        /**
         * This task owns its own spinner and does not use the shared mProgressDialog.
         */
        ProgressDialog getBProgressDialog;

        @Override
        public void onPreExecute() {
            getBProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
            getBProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            getBProgressDialog.setMessage("取得中です...");
            getBProgressDialog.setCancelable(false);
            getBProgressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            BalanceSyncUtil sync = new BalanceSyncUtil(BalanceDetailActivity.this);
            // This local returnValue hides the field, so checkBalanceUpdateResult never sees a
            // fetch result.
            String returnValue = sync.balanceSync();

            // Only "0" refreshes the list. Any other code leaves listItems as it was loaded
            // before.
            if ("0".equals(returnValue)) {
                // リスト更新
                updateBalanceDetailList();
            }

            return returnValue;
        }

        @Override
        public void onPostExecute(String returnValue) {

            // Codes "8" and "9" get a dialog; any other non-"0" code only closes the spinner.
            if (!"0".equals(returnValue)) {
                getBProgressDialog.dismiss();
                getBProgressDialog = null;
                showErrorDialog(returnValue);
                return;
            }

            // A new adapter is built because updateBalanceDetailList assigned listItems again.
            adapter = new BalanceDetailAdapter(BalanceDetailActivity.this, R.layout.balance_detail_list, listItems);
            adapter.setNotifyOnChange(false);
            listView.setAdapter(adapter);

            // 開催日の表示
            TextView balDetailRaceDate = (TextView) findViewById(R.id.balDetailRaceDate);
            if (listItems.size() > 0) {
                Date raceDate = DateUtil.convertYYYYMMDDToDate(listItems.get(0).raceY + listItems.get(0).raceMd);
                balDetailRaceDate.setText(DateUtil.formatDate(raceDate, "yyyy/MM/dd") + Constants.YOBI.get(listItems.get(0).yobiCd));
            }

            setSummaryView();

            getBProgressDialog.dismiss();
            getBProgressDialog = null;

            Toast.makeText(BalanceDetailActivity.this, "取得が完了しました", Toast.LENGTH_SHORT).show();

            // 結果を設定
            Intent intent = new Intent();
            // RESULT_OK is set only after a successful fetch.
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * 親リストの明細をクリックした時
     */
    public class GetChildItemTask extends AsyncTask<String, Integer, List<BalanceDto>> {

        private BalanceDto selectedData;

        /**
         * Index of the parent row in the adapter; the children are inserted directly after it.
         */
        private int position;

        public GetChildItemTask(BalanceDto pSelectedData, int pPosition) {
            selectedData = pSelectedData;
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("読み込み中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public List<BalanceDto> doInBackground(String... params) {
            // getChildList reads hrRaceItems, so this must follow a load that filled it.
            return getChildList(selectedData, position);
        }

        @Override
        public void onPostExecute(List<BalanceDto> success) {

            // Children go to position+1, position+2 and so on, in the order the query returned
            // them.
            int addCount = 1;

            for (BalanceDto dto : success) {
                adapter.insert(dto, position + addCount);
                addCount++;
            }

            // 親現在地変数
            int beforeParentPosition = 0;
            // Inserting shifts every later row, so parentPosition is rebuilt for all children.
            // Each child gets the index of the last earlier parent with childCount above 0.
            // Opening 3 children under the parent at 2 moves a later parent from 4 to 7, and its
            // open children now point to 7.
            for (int i = 0; i < adapter.getCount(); i++) {

                BalanceDto balanceDto = adapter.getItem(i);

                if (!balanceDto.childFlg && balanceDto.childCount > 0) {
                    // 現在地を上書き
                    beforeParentPosition = i;
                }

                if (balanceDto.childFlg) {
                    // 現在地を設定
                    balanceDto.parentPosition = beforeParentPosition;
                }
            }

            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * 子リストの生成
     */
    public List<BalanceDto> getChildList(BalanceDto selectedData, int position) {

        // アイテム生成
        List<BalanceDto> childItems = new ArrayList<BalanceDto>();
        String shikibetsu = selectedData.shikibetsu;
        // The odds DAO is picked by bet type. Each odds row it returns becomes one child DTO
        // copied from the parent.
        OddsDao oddsDao = RaceOddsUtil.getDao(BalanceDetailActivity.this, shikibetsu);

        List<? extends OddsDto> oddsList = oddsDao.getChildList(selectedData, selectedData.mark1, selectedData.mark2, selectedData.mark3, true);
        for (OddsDto oddsDto : oddsList) {
            BalanceDto dto = createBalanceDto(selectedData);
            dto.no = selectedData.no;
            // position is the parent's index. SendMailTask passes 0 because it only reads the
            // children and never shows them.
            dto.parentPosition = position;
            dto.childFlg = true;
            dto.kaime1 = oddsDto.getShikibetsu(selectedData.shikibetsu);
            dto.kaime2 = oddsDto.getKaime();
            // Each child stands for one combination, so its childCount is 1.
            dto.childCount = 1;
            dto.odds = oddsDto.getOdds(selectedData.shikibetsu);
            dto.stringOdds = oddsDto.getStringOdds(selectedData.shikibetsu);

            // マーク設定
            dto.mark1 = oddsDto.getMark1();
            dto.mark2 = oddsDto.getMark2();
            dto.mark3 = oddsDto.getMark3();

            // 払戻判定
            for (int i = 0; i < hrRaceItems.size(); i++) {
                // Results are matched on venue, meeting, day and race number only, because
                // hrRaceItems already holds just the shown date. Without a match, payout and
                // returnFlg keep the values left by createBalanceDto.
                if (!dto.raceJoCd.equals(hrRaceItems.get(i).raceJoCd)) {
                    continue;
                }
                if (!dto.raceKai.equals(hrRaceItems.get(i).raceKai)) {
                    continue;
                }
                if (!dto.raceHi.equals(hrRaceItems.get(i).raceHi)) {
                    continue;
                }
                if (!dto.raceNo.equals(hrRaceItems.get(i).raceNo)) {
                    continue;
                }

                long[] ret;
                // The child's kaime2 is the combination checked against the result. The stake,
                // data kind, haraiFlg and odds DAO come from the parent.
                ret = retPayout(dto.kaime2, dto.shikibetsu, hrRaceItems.get(i), dto.money, dto.odds, dto.dataKbn, dto.haraiFlg, oddsDao);
                dto.payout = ret[0];
                dto.returnFlg = String.valueOf(ret[1]);
                // Stops at the first matching result.
                break;
            }

            childItems.add(dto);

        }

        return childItems;
    }

    /** 親リストの中で、子リストを開いている状態でクローズボタンをクリック */
    public class GetChildItemCloseTask extends AsyncTask<String, Integer, List<BalanceDto>> {

        private BalanceDto selectedData;

        private int position;

        public GetChildItemCloseTask(BalanceDto pSelectedData, int pPosition) {
            selectedData = pSelectedData;
            position = pPosition;
        }

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("読み込み中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public List<BalanceDto> doInBackground(String... params) {
            // Closing loads nothing. The task only shows the spinner and then runs the removal on
            // the UI thread.
            return null;
        }

        private void removeChildItems() {
            int removeCount = 0;

            // Each removal moves the next child up to position+1, so the same index is read
            // childCount times. All children of the parent must therefore sit directly below it.
            for (int i = 0; i < selectedData.childCount; i++) {

                BalanceDto removeItem;
                // listView positions equal adapter positions here because the list has a footer at
                // the end but no header.
                removeItem = (BalanceDto) listView.getItemAtPosition(position + 1);
                adapter.remove(removeItem);
                removeCount++;
            }

            // 親現在地を再設定
            for (int k = position + 1; k < adapter.getCount(); k++) {

                // Later children point to parents that moved up by removeCount. Closing 3 children
                // under the parent at 2 turns a later parentPosition of 7 into 4.
                BalanceDto balanceDto = adapter.getItem(k);

                if (balanceDto.childFlg) {

                    // 現在地を設定
                    balanceDto.parentPosition = balanceDto.parentPosition - removeCount;
                }
            }

        }

        @Override
        public void onPostExecute(List<BalanceDto> success) {

            removeChildItems();

            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * DTOのコピー
     */
    private BalanceDto createBalanceDto(BalanceDto preDto) {

        // Copies race, stake and status fields and sets houshiki to "0", so a child is drawn and
        // mailed as a single bet. id, payout and marks are not copied.
        BalanceDto dto = new BalanceDto();
        dto.houshiki = "0";
        dto.shikibetsu = preDto.shikibetsu;
        dto.raceY = preDto.raceY;
        dto.raceMd = preDto.raceMd;
        dto.raceJoCd = preDto.raceJoCd;
        dto.raceKai = preDto.raceKai;
        dto.raceHi = preDto.raceHi;
        dto.raceNo = preDto.raceNo;
        dto.yobiCd = preDto.yobiCd;
        dto.money = preDto.money;
        dto.registTime = preDto.registTime;
        dto.dataKbn = preDto.dataKbn;
        dto.oddsFlg = preDto.oddsFlg;
        dto.haraiFlg = preDto.haraiFlg;

        return dto;
    }

    public class BalanceDetailAdapter extends ArrayAdapter<BalanceDto> {

        // コンストラクタ
        public BalanceDetailAdapter(Context context, int textViewResourceId, List<BalanceDto> objects) {
            // ArrayAdapter keeps the given list, so inserts and removes here change listItems too.
            super(context, textViewResourceId, objects);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // ArrayAdapter turns notify-on-change back on inside notifyDataSetChanged. Switching
            // it off again keeps later insert and remove calls from redrawing one by one.
            setNotifyOnChange(false);
        }

        // セルの中身をセットメソッド
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // 現在表示しようとしている行のデータを取り出す
            final BalanceDto balanceDto = getItem(position);

            final GridViewHolder holder;

            // A new row inflates the layout and caches its views in a GridViewHolder tag, while a
            // reused row takes them from the tag. Every property below is set again for the new
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(BalanceDetailActivity.this).inflate(R.layout.balance_detail_list, null);
                holder = new GridViewHolder();

                holder.image0 = convertView.findViewById(R.id.ImageView00);

                holder.select = convertView.findViewById(R.id.select);

                holder.balDetailRaceMd = convertView.findViewById(R.id.balDetailRaceMd);
                holder.balDetailKaisaijo = convertView.findViewById(R.id.balDetailKaisaijo);
                holder.balDetailRace = convertView.findViewById(R.id.balDetailRace);
                holder.balDetailYobi = convertView.findViewById(R.id.balDetailYobi);

                holder.balDetailPayout = convertView.findViewById(R.id.balDetailPayout);
                holder.balDetailPayoutYen = convertView.findViewById(R.id.balDetailPayoutYen);

                holder.balDetailMoney = convertView.findViewById(R.id.balDetailMoney);
                holder.balDetailOdds = convertView.findViewById(R.id.balDetailOdds);

                holder.balDetailChildCount = convertView.findViewById(R.id.balDetailChildCount);
                holder.balDetailKakeshiki = convertView.findViewById(R.id.balDetailKakeshiki);

                holder.balDetailPurchase = convertView.findViewById(R.id.balDetailPurchase);

                holder.balCountLayout = convertView.findViewById(R.id.balCountLayout);

                holder.oddsLayout = convertView.findViewById(R.id.odds_layout);

                holder.kaisaiParentLayout = convertView.findViewById(R.id.kaisaiParentLayout);
                holder.kaimeParentLayout = convertView.findViewById(R.id.kaimeParentLayout);
                holder.amountParentLayout = convertView.findViewById(R.id.amountParentLayout);
                holder.oddsParentLayout = convertView.findViewById(R.id.oddsParentLayout);

                convertView.setTag(holder);

            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            Date raceDate = DateUtil.convertYYYYMMDDToDate(balanceDto.raceY + balanceDto.raceMd);
            holder.balDetailRaceMd.setText(DateUtil.formatDate(raceDate, "M/d"));

            holder.balDetailKaisaijo.setText(Constants.JO.get(balanceDto.raceJoCd));
            holder.balDetailRace.setText(StringUtil.toZeroSuppress(balanceDto.raceNo));
            holder.balDetailYobi.setText(Constants.YOBI.get(balanceDto.yobiCd));

            Long _tmepPayout = balanceDto.getPayout(true);
            holder.balDetailPayout.setText(formatter.format(_tmepPayout));
            holder.balDetailMoney.setText(formatter.format(balanceDto.money));
            holder.balDetailOdds.setText(balanceDto.getOdds(true));
            holder.balDetailOdds.setTextColor(balanceDto.getOddsColor());
            holder.balDetailKakeshiki.setText(balanceDto.kaime1);
            holder.balDetailPurchase.setText(balanceDto.kaime2);
            holder.balDetailChildCount.setText(String.valueOf(balanceDto.childCount));

            // +・-画像をはずす(空白）
            holder.image0.setImageDrawable(null);
            // A new listener is attached on every bind, replacing the one from the row this view
            // showed before.
            holder.image0.setOnClickListener(new OnClickListener() {
                // Captured when the view is bound, so the listener acts on this DTO even if rows
                // shift before the tap.
                BalanceDto selectedData = (BalanceDto) listView.getItemAtPosition(position);

                public void onClick(View v) {

                    if (!execute()) {
                        return;
                    }

                    // 親リストが開いている場合は、子リストを閉じる
                    if (!selectedData.childFlg) {
                        // Only parents whose houshiki is not "0" expand; children and single bets
                        // ignore the tap.
                        if (!"0".equals(selectedData.houshiki)) {
                            if (selectedData.isOpened) {
                                // isOpened is flipped right after the task starts, so the next tap
                                // picks the opposite action even before the task ends.
                                new GetChildItemCloseTask(selectedData, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                                selectedData.isOpened = false;
                                return;
                            }
                            // 親リストが閉じている場合は、子リストをロード
                            new GetChildItemTask(selectedData, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                            selectedData.isOpened = true;
                        }
                    }
                }
            });

            //選択状態を設定
            setBGColor(holder, balanceDto.isChecked);
            // The listener is replaced before setChecked, so the call below writes only into this
            // row's DTO and not into the DTO of a recycled row.
            holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    balanceDto.isChecked = isChecked;
                    setBGColor(holder, isChecked);
                }
            });
            // The number set by setSummaryView is shown in every toggle state.
            holder.select.setText(String.valueOf(balanceDto.no));
            holder.select.setTextOff(String.valueOf(balanceDto.no));
            holder.select.setTextOn(String.valueOf(balanceDto.no));
            holder.select.setChecked(balanceDto.isChecked);

            // 子行の場合は子行用の画像に変更
            if (balanceDto.childFlg) {

                // A child followed by another child gets the middle connector. The last child of a
                // group, or a child on the last row, gets the end connector.
                if (position < getCount() - 1) {

                    BalanceDto nextDto = getItem(position + 1);
                    if (nextDto != null && nextDto.childFlg) {
                        holder.image0.setImageResource(R.drawable.ic_expand_child);
                    } else {
                        holder.image0.setImageResource(R.drawable.ic_expand_child_end);
                    }
                } else {
                    holder.image0.setImageResource(R.drawable.ic_expand_child_end);
                }
            }

            // パターンが単一馬の場合は、明細数を空にセット
            if ("0".equals(balanceDto.houshiki)) {
                // INVISIBLE keeps the column's space, so the rows stay aligned.
                holder.balCountLayout.setVisibility(View.INVISIBLE);

                // それ以外の場合
            } else {
                // 親行の場合は開閉画像を設定
                if (balanceDto.id != null) {

                    // 親リストを展開済の場合、「▲」表示する
                    if (balanceDto.isOpened) {
                        holder.image0.setImageResource(R.drawable.btn_collapse_list);
                    } else {
                        // 親リストを閉じている場合、「▼」表示する
                        holder.image0.setImageResource(R.drawable.btn_expand_list);
                    }
                }
                holder.balCountLayout.setVisibility(View.VISIBLE);
            }

            // A null odds text hides the odds area but keeps its space.
            if (balanceDto.getOdds(true) == null) {
                holder.oddsLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.oddsLayout.setVisibility(View.VISIBLE);
            }

            // 払戻をグレーにする
            if (!"1".equals(balanceDto.haraiFlg)) {
                // 払戻をグレーにする
                holder.balDetailPayout.setTextColor(getContext().getResources().getColor(R.color.gray));
                holder.balDetailPayoutYen.setTextColor(getContext().getResources().getColor(R.color.gray));
            } else {
                holder.balDetailPayout.setTextColor(getContext().getResources().getColor(R.color.black));
                holder.balDetailPayoutYen.setTextColor(getContext().getResources().getColor(R.color.black));
            }

            // データ区分9の場合は表示する
            if ("9".equals(balanceDto.dataKbn)) {
                // Data kind "9" always shows this column. Otherwise it is hidden for rows that are
                // unpaid and not single bets.
                holder.oddsParentLayout.setVisibility(View.VISIBLE);
                // 未払戻かつ単一以外の場合は非表示にする
            } else if (!"1".equals(balanceDto.haraiFlg) && !"0".equals(balanceDto.houshiki)) {
                holder.oddsParentLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.oddsParentLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Five areas of the row share the selection color so that the whole row changes together.
         */
        private void setBGColor(GridViewHolder holder, boolean flg) {
            if (flg) {
                holder.kaisaiParentLayout.setBackgroundResource(R.color.select);
                holder.kaimeParentLayout.setBackgroundResource(R.color.select);
                holder.amountParentLayout.setBackgroundResource(R.color.select);
                holder.oddsLayout.setBackgroundResource(R.color.select);
                holder.oddsParentLayout.setBackgroundResource(R.color.select);
            } else {
                holder.kaisaiParentLayout.setBackgroundResource(R.color.no_select);
                holder.kaimeParentLayout.setBackgroundResource(R.color.no_select);
                holder.amountParentLayout.setBackgroundResource(R.color.no_select);
                holder.oddsLayout.setBackgroundResource(R.color.no_select);
                holder.oddsParentLayout.setBackgroundResource(R.color.no_select);
            }
        }

        /**
         * Redraws every row after a bulk change to isChecked; the override above also switches
         * auto-notify off again.
         */
        public void allCel() {
            notifyDataSetChanged();
            listView.invalidateViews();
        }
    }

    /**
     * Caches one row's views so that getView skips findViewById when a view is reused.
     */
    public static class GridViewHolder {

        ToggleButton select;

        TextView balDetailRaceMd;
        TextView balDetailKaisaijo;
        TextView balDetailRace;
        TextView balDetailYobi;
        TextView balDetailPayout;
        TextView balDetailPayoutYen;
        TextView balDetailChildCount;
        TextView balDetailMoney;
        TextView balDetailOdds;
        TextView balDetailKakeshiki;
        TextView balDetailPurchase;

        LinearLayout balCountLayout;

        LinearLayout oddsLayout;

        LinearLayout kaisaiParentLayout;
        LinearLayout kaimeParentLayout;
        LinearLayout amountParentLayout;
        LinearLayout oddsParentLayout;


        ImageView image0;

        /**
         * The private constructor still allows creation from the enclosing activity, because Java
         * lets a top-level class reach the private members of its nested classes.
         */
        private GridViewHolder() {
        }
    }

    /**
     * Activity破棄時にファイルを削除
     */
    @Override
    public void onDestroy() {
        // The same cleanup runs at the start of onCreate, so leftover files are removed on entry
        // and on exit.
        super.onDestroy();

        // ファイル削除
        RaceOddsUtil.removeFiles(this);
    }

    /**
     * メール送信
     *
     * 収支データをメールで送信します
     */
    public class SendMailTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(BalanceDetailActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("読み込み中...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {

            // One CSV per date; a later run opens the same path with FileOutputStream and
            // overwrites it.
            fileName = gloRaceYmd[0] + gloRaceYmd[1] + ".csv";

            BalanceDao balanceDao = new BalanceDao(BalanceDetailActivity.this);
            // Reads the stored rows for the date ordered by race_no rather than the on-screen
            // list, so whether a parent is open or closed does not matter.
            List<BalanceDto> balanceList = balanceDao.getDetail(gloRaceYmd[0], gloRaceYmd[1], "race_no");

            try {
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

                // The subject date and weekday come from the first on-screen row. callMailSendTask
                // returns early when that list is empty.
                Date raceDate = DateUtil.convertYYYYMMDDToDate(listItems.get(0).raceY + listItems.get(0).raceMd);

                String subject = DateUtil.formatDate(raceDate, "yyyy/MM/dd");

                StringBuffer body = new StringBuffer();
                byte[] byteBody;
                String sendBody;

                OutputStreamWriter csv = null;

                // dirFlg records whether the CSV writer was opened, and every write to csv is
                // guarded by it.
                boolean dirFlg = false;
                File comDir = new File(COM_DIR_PATH + getPackageName() + BAL_PATH);
                if (comDir.exists()) {
                    File file = new File(COM_DIR_PATH + getPackageName() + BAL_PATH + fileName);
                    FileOutputStream fos = new FileOutputStream(COM_DIR_PATH + getPackageName() + BAL_PATH + fileName);
                    // The CSV is written in Shift_JIS, while the body size is measured in UTF-8
                    // bytes.
                    csv = new OutputStreamWriter(fos, "Shift_JIS");
                    csv.write("年月日,回場日,R,式別買い目,オッズ,購入金額,払戻金額,返還");
                    dirFlg = true;
                }

                // Keys of the last race header written, so a new header is added only when the
                // venue or race number changes.
                String raceJoCdKeep = "";
                String raceNoKeep = "";

                for (BalanceDto balanceDto : balanceList) {

                    // The byte limit is checked before each append, so the body can end one append
                    // above maxMail (102400 bytes). It is cut down to the limit before sending.
                    if (maxMail > body.toString().getBytes("UTF-8").length) {
                        if (!raceJoCdKeep.equals(balanceDto.raceJoCd) || !raceNoKeep.equals(balanceDto.raceNo)) {
                            body.append(subject + Constants.YOBI.get(listItems.get(0).yobiCd) + "\n");
                            body.append(Integer.parseInt(balanceDto.raceKai) + "回" + Constants.JO.get(balanceDto.raceJoCd) + Integer.parseInt(balanceDto.raceHi) + "日" + Integer.parseInt(balanceDto.raceNo) + "R\n");
                            raceJoCdKeep = balanceDto.raceJoCd;
                            raceNoKeep = balanceDto.raceNo;
                        }
                    }

                    // Single bets with one combination are written as they are. Every other row is
                    // expanded with getChildList, and each combination gets its own body line and
                    // CSV line.
                    if (balanceDto.childCount == 1 && balanceDto.houshiki.equals("0")) {

                        if (maxMail > body.toString().getBytes("UTF-8").length) {
                            body.append(balanceDto.kaime1 + " ");
                            body.append(balanceDto.kaime2 + " ");
                            body.append("購入額:" + formatter.format(balanceDto.money) + "円 ");
                            body.append("払戻額:" + formatter.format(balanceDto.getPayout(false)) + "円\n");
                        }

                        if (dirFlg) {
                            csv.write("\n");
                            csv.write(balanceDto.raceY + balanceDto.raceMd + "," + Integer.parseInt(balanceDto.raceKai) + "回" + Constants.JO.get(balanceDto.raceJoCd) + Integer.parseInt(balanceDto.raceHi) + "日,"
                                    + Integer.parseInt(balanceDto.raceNo) + "R," + balanceDto.kaime1 + " " + balanceDto.kaime2 + ",");
                            if (balanceDto.getOdds(false) == null) {
                                csv.write("");
                            } else {
                                csv.write(balanceDto.getOdds(false));
                            }
                            csv.write("," + balanceDto.money + "," + balanceDto.payout + ",");
                            // 返還の場合に○印を入れる
                            if ("1".equals(balanceDto.getRetuenFlg())) {
                                csv.write("○");
                            }
                        }
                    } else {
                        // 0 is passed only because getChildList requires a position; these
                        // children are never shown.
                        List<BalanceDto> childList = getChildList(balanceDto, 0);
                        for (BalanceDto childDto : childList) {

                            if (maxMail > body.toString().getBytes("UTF-8").length) {
                                body.append(childDto.kaime1 + " ");
                                body.append(childDto.kaime2 + " ");
                                body.append("購入額:" + formatter.format(childDto.money) + "円 ");
                                body.append("払戻額:" + formatter.format(childDto.getPayout(false)) + "円\n");
                            }

                            if (dirFlg) {
                                csv.write("\n");
                                csv.write(childDto.raceY + childDto.raceMd + "," + Integer.parseInt(childDto.raceKai) + "回" + Constants.JO.get(childDto.raceJoCd) + Integer.parseInt(childDto.raceHi) + "日,"
                                        + Integer.parseInt(childDto.raceNo) + "R," + childDto.kaime1 + " " + childDto.kaime2 + ",");
                                if (childDto.getOdds(false) == null) {
                                    csv.write("");
                                } else {
                                    csv.write(childDto.getOdds(false));
                                }
                                csv.write("," + childDto.money + "," + childDto.getPayout(false) + ",");
                                // 返還の場合に○印を入れる
                                if ("1".equals(childDto.getRetuenFlg())) {
                                    csv.write("○");
                                }
                            }
                        }
                    }
                }

                if (dirFlg) {
                    // Closed before the attachment URI is built, so the file is complete when
                    // shared.
                    csv.close();
                }

                // 合計を表示
                if (maxMail > body.toString().getBytes("UTF-8").length) {
                    // Totals are appended only while room remains. Entries 1 and 2 of sumListItem
                    // are cast to long for the difference, so payout 5000 minus money 3000 shows
                    // as 2,000.
                    body.append("\n");
                    body.append("総購入額：" + formatter.format(sumListItem.get(1)) + "円\n");
                    body.append("総払戻額：" + formatter.format(sumListItem.get(2)) + "円\n");
                    body.append("収支合計：" + formatter.format((long) sumListItem.get(2) - (long) sumListItem.get(1)) + "円\n");
                    body.append("回収率：" + sumListItem.get(3) + "％");
                }

                byteBody = body.toString().getBytes("UTF-8");

                // Over the limit, the first maxMail bytes are decoded back to text; the check
                // below may then drop the last character.
                if (byteBody.length > maxMail) {
                    sendBody = new String(byteBody, 0, (int) maxMail, "UTF-8");
                    if (StringUtil.encodeUrl(sendBody.substring(2)).length() > 4) {
                        sendBody = sendBody.substring(0, sendBody.length() - 1);
                    }
                } else {
                    sendBody = body.toString();
                }

                // The subject is "[JRA-VAN]" followed by the date and a tab before the label.
                intent.putExtra(Intent.EXTRA_SUBJECT, "[JRA-VAN]" + subject + "\t収支");
                intent.setType("image/png");

                if (dirFlg) {
                    File outputFile = new File(COM_DIR_PATH + getPackageName() + BAL_PATH + fileName);
                    // The file is shared through a FileProvider whose authority is the package
                    // name plus ".fileprovider". That authority must match the provider the app
                    // declares.
                    Uri outputUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", outputFile);
                    intent.putExtra(Intent.EXTRA_STREAM, outputUri);
                }

                intent.putExtra(Intent.EXTRA_TEXT, sendBody);
                // createChooser lets the user pick the app that sends the message.
                startActivity(Intent.createChooser(intent, "メール送信"));

            } catch (IOException e) {
                // An IOException skips the chooser, so nothing is sent and only the stack trace is
                // printed.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {

            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }
    }

    /**
     * 画面表示をFirebase Analyticsに送信
     */
    @Override
    public void onResume() {
        super.onResume();
        // Firebase Analyticsにユーザ行動を計測
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Sent on every resume, so returning to this screen from another one counts as a new view.
        ScreenViewTracker.sendScreenView("screen_name", "収支詳細", firebaseAnalytics, "screen_view");
    }

    private void exclusive() {
        // Locks taps for 1000 ms. The no-argument Handler posts to the looper of the thread that
        // created it, which is the UI thread for the button handlers.
        chickChk = false;
        Handler handler = new Handler();
        handler.postDelayed(new Exclusive(), 1000);
    }

    /**
     * Returns true and starts the lock when taps are open, and false otherwise. With taps at 0 ms,
     * 400 ms and 1100 ms, the first and third run and the second is dropped.
     */
    private boolean execute() {
        if (chickChk) {
            exclusive();
            return true;
        } else {
            return false;
        }
    }

    public class Exclusive implements Runnable {
        @Override
        public void run() {
            // Runs on the UI thread after the delay and opens taps again.
            chickChk = true;
        }
    }

}
