/*
 * Shows the push-notification history list. onCreate reads the stored ID and the push setting and
 * starts GetListItemTask. If the ID is empty, or push is not "1", it also offers a dialog that
 * stores a URL in the application object and finishes. GetListItemTask fetches new history through
 * NotifyHistoryUtil only when an ID exists and push is "1". It then reads all rows from
 * NotifyHistoryDao and binds them through NotifyHistoryAdapter. The activity and the task share
 * vanId, pushInfo, relFlag and isUpdate. Tapping a row either hands its URL to the application
 * object or opens it in an external viewer.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.NotifyHistoryDao;
import jp.galvevex.ar.dto.NotifyHistoryDto;
import jp.galvevex.ar.util.NotifyHistoryUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;

/**
 * プッシュ通知履歴画面.
 */
public class NotifyHistoryActivity extends GalveVexActivity {
	
	/** 読み込み種別フラグ 0:読み込み 1:通知更新 */
	private int relFlag = 0;
	/**
	 * Application-wide object this screen uses to set the URL to load next and to clear the
	 * notification-start flag.
	 */
	private GalveVexApplication appBean;

	/** JRA-VAN ID */
	private String vanId;
	
	/** プッシュ受信設定 */
	private String pushInfo;
	
	/** プッシュ通知履歴リスト */
	private List<NotifyHistoryDto> listItems;
	
	/** プッシュ通知履歴リスト用アダプター */
	private NotifyHistoryAdapter adapter;

	/** アラートダイアログ */
	private AlertDialog alertDialog;

	/** プッシュ通知履歴リストビュー */
	private ListView listView;
	
	/**
	 * Set to false in onPreExecute and back to true in onPostExecute, so it is false while a list
	 * task runs. Only onResume reads it, to avoid starting a second task.
	 */
	private boolean isUpdate = true;

	/** SimpleDateFormat */
	private final SimpleDateFormat formatDateFrom = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Output pattern for list rows; M/d drops leading zeros, so month 01 and day 05 are shown as
	 * 1/5.
	 */
	private final SimpleDateFormat formatDateTo = new SimpleDateFormat("M/d");

	/**
	 * 終了処理.<br/>
	 * Applicationの通知起動フラグをOFFにする。
	 */
	@Override
	public void finish() {
		super.finish();
		// The buttons, dialogs and row taps all leave through finish(), so each of those exits
		// clears the flag.
		appBean.setStartNotify(false);
	}
	
	/**
	 * {@inheritDoc}
	 * @param savedInstanceState 保存された状態
	 * @see jp.galvevex.ar.common.GalveVexActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appBean = (GalveVexApplication)this.getApplication();

		// ユーザは登録済かチェックする
		vanId = PreferencesUtil.getGalveVexId(this);
		// Only the exact value "1" counts as push ON; any other value, including null, is treated
		// as OFF by both the dialog check below and the task.
		pushInfo = PreferencesUtil.getPreference(this, PreferencesUtil.getResourseString(this, R.string.KEY_MAJIN_SET_PUSH));

		// Started before setContentView. That works because onPostExecute is posted to the UI
		// thread and runs only after onCreate returns, by which point listView has been assigned.
		new GetListItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		if (vanId == null || "".equals(vanId)) {
			// ユーザID未登録
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("JRA-VAN ID");
			builder.setMessage("JRA-VAN IDが未登録です。JRA-VAN IDを登録しますか？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("取得する",
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Stores the registration URL for loading and closes this screen, so whatever
					// reads the load URL can open it.
					appBean.setLoadUrl(appBean.getRegistUrl());
					finish();
				}
			});
			builder.setNeutralButton("キャンセル",
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			// Shown over the task's progress dialog. Cancel only closes the prompt, and the
			// history already stored is still listed.
			final AlertDialog ad = builder.create();
			ad.show();
		}
		else if (!"1".equals(pushInfo)) {
			// プッシュ受信OFF
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Push 通知設定");
			builder.setMessage("Push 通知が OFF になっています。設定しますか？");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("設定",
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Same hand-off as the registration case, but with the menu URL where push
					// reception can be switched on.
					appBean.setLoadUrl(appBean.getMajinMenuUrl());
					finish();
				}
			});
			builder.setNeutralButton("キャンセル",
					new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			final AlertDialog ad = builder.create();
			ad.show();
		}

		this.setContentView(R.layout.notify_history);
		listView = (ListView)findViewById(R.id.notify_history);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				NotifyHistoryDto bean = (NotifyHistoryDto)adapter.getItem(position);
				
				// Rows without a URL ignore taps.
				if (bean.pushUrl == null || "".equals(bean.pushUrl)) {
					return;
				}
				Uri uri = Uri.parse(bean.pushUrl);
				// A URL whose host equals the app's host, or that contains the picture domain
				// anywhere in its text, is loaded in the app by storing it and finishing.
				// getHost() is null for relative strings, so those rows reach the contains check
				// alone. Every other URL goes to an external ACTION_VIEW activity.
				if ((uri.getHost() != null && uri.getHost().equals(appBean.getHost()))
						|| bean.pushUrl.contains(appBean.getKeitaiPictureDomain())) {
					// 当ドメインは内部ブラウザで表示する
					appBean.setLoadUrl(bean.pushUrl);
					finish();
				}
				else {
					Uri ur = Uri.parse(bean.pushUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, ur);
					startActivity(intent);
				}
				
			}
		});		

		// リターンボタンを押下した場合
		Button returnButton = (Button) this.findViewById(R.id.ReturnButton);
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 履歴通知画面を終了する。
				finish();
			}
		});
		
		// 更新ボタンを押下した場合
		Button updateButton = (Button) this.findViewById(R.id.UpdateInfoButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// relFlag is never reset to 0, so after the first press every later task,
				// including one started from onResume, shows the update message.
				relFlag = 1;
				// This button does not check isUpdate. While a task runs, its non-cancelable
				// progress dialog stays in front and blocks further taps.
				new GetListItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		// 設定ボタンを押下した場合
		Button settingButton = (Button) this.findViewById(R.id.SettingButton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// プッシュ通知設定に遷移
				appBean.setLoadUrl(appBean.getMajinMenuUrl());
				finish();
			}
		});
	}

	/**
	 * アクティビティの再開処理.<br/>
	 * Firebase Analytics 画面ビューの送信、通知からの起動時の履歴更新。
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Firebase Analytics - プッシュ通知履歴画面のスクリーンビューを送信します
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "プッシュ通知履歴");
		firebaseAnalytics.logEvent("screen_view", params);

		// Launches from a push notification carry the data string "1", which triggers a refresh
		// here.
		String flag = getIntent().getDataString();

		appBean.setStartNotify(false);
		
		// プッシュ通知で当画面を表示した場合に更新する
		if ("1".equals(flag)) {
			
			// 取得処理中は二重に実行しない
			if (isUpdate) {
				// Skipped when onResume fires while the onCreate task is still running, such as on
				// the first resume after a notification launch.
				new GetListItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * プッシュ通知履歴リスト取得タスク.<br/>
	 *
	 */
	public class GetListItemTask extends AsyncTask<String, Integer, Boolean> {

		/** 進捗ダイアログ */
		private ProgressDialog dialog;
		
		/**
		 * バックグラウンド処理.<br/>
		 * @param params　未使用
		 * @return プッシュ通知履歴更新結果 true:成功 false:失敗
		 */
		@Override
		public Boolean doInBackground(String... params) {

			// Stays true when no fetch is attempted, so an unregistered user or push OFF never
			// triggers the error dialog.
			boolean result = true;
			// ユーザが登録済かチェックする
			if (vanId == null || "".equals(vanId)) {
				// 未登録
			}
			else if ("1".equals(pushInfo)) {
				// プッシュ受信ON
				result = NotifyHistoryUtil.getNotifyHistory(NotifyHistoryActivity.this);
			}

			// Whatever the fetch result, rows are read from the DAO. A failed fetch therefore
			// still lists the rows the DAO already holds.
			listItems = new ArrayList<NotifyHistoryDto>();
			final NotifyHistoryDao dao = new NotifyHistoryDao(NotifyHistoryActivity.this);

			// データ読み込み
			listItems = dao.getAll();

			return result;
		}

		/**
		 * 正常終了後処理.<br/>
		 * Activityのリストにデータセットし表示する。
		 * @param result 通知履歴取得結果
		 */
		@Override
		public void onPostExecute(Boolean result) {
			// The dialog is kept in alertDialog so the next task's onPreExecute can close it
			// before showing its own spinner.
			if (!result) {
				// 通知履歴取得エラー
				AlertDialog.Builder builder = new AlertDialog.Builder(NotifyHistoryActivity.this);
				builder.setTitle("通知履歴取得");
				builder.setMessage("通知履歴を取得できませんでした。");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setNegativeButton(
						"閉じる",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						});

				alertDialog = builder.create();
				alertDialog.show();
			}

			// A fresh adapter is built for each run over the newly read list, replacing the old
			// one instead of mutating it.
			adapter = new NotifyHistoryAdapter(NotifyHistoryActivity.this, R.layout.notify_history_row, listItems);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			listView.invalidateViews();

			// ユーザID未登録またはプッシュ受信OFFの場合は更新ボタンを無効にする
			if (vanId == null || "".equals(vanId) || !"1".equals(pushInfo)) {
				// The button is disabled under the same conditions that make doInBackground skip
				// the fetch.
				findViewById(R.id.UpdateInfoButton).setEnabled(false);
			}

			// ProgressDialogの終了
			if (dialog != null) {
				// The dialog is dismissed only while the activity is not finishing. If finish()
				// has already begun, the reference is left as is.
				if (!NotifyHistoryActivity.this.isFinishing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
			// Reopens the onResume refresh path only after the list has been bound.
			isUpdate = true;
		}
		
		/**
		 * 事前処理.<br/>
		 * ダイアログの表示。
		 */
		@Override
		public void onPreExecute() {
			// Cleared before the spinner appears so an onResume during this run does not start a
			// second task.
			isUpdate = false;
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			dialog = new ProgressDialog(NotifyHistoryActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 0 is the first load and 1 comes from the update button; any other value leaves the
			// spinner without a message.
			if (relFlag == 0) {
				dialog.setMessage("読み込み中...");
			}
			else if (relFlag == 1) {
				dialog.setMessage("通知更新中...");
			}
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * プッシュ通知履歴リスト用アダプタ
	 */
	public class NotifyHistoryAdapter extends ArrayAdapter<NotifyHistoryDto> {

		/**
		 * {@inheritDoc}
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public NotifyHistoryAdapter(Context context, int textViewResourceId, List<NotifyHistoryDto> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * プッシュ通知履歴リストのViewを設定する.<br/>
		 * @param position 表示する位置
		 * @param convertView 再利用するView
		 * @param parent 親のViewGroup
		 * @return 表示するView
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row follows one of three layouts. With a race date and race number it shows the
			// race info; otherwise, with a message, it shows that message; otherwise it shows the
			// title with an empty message.
			NotifyHistoryDto item = getItem(position);
			ListViewHolder holder;
			// The holder pattern inflates and looks up child views once per recycled row, then
			// reuses them through the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(NotifyHistoryActivity.this).inflate(R.layout.notify_history_row, null);
				holder = new ListViewHolder();
				holder.historyTitle = (TextView)convertView.findViewById(R.id.historyTitle);
				holder.raceYmd = (TextView)convertView.findViewById(R.id.raceYmd);
				holder.yobiCd = (TextView)convertView.findViewById(R.id.yobiCd);
				holder.raceNo = (TextView)convertView.findViewById(R.id.raceNo);
				holder.pushRaceJoCd = (TextView)convertView.findViewById(R.id.raceJoCd);
				holder.raceName = (TextView)convertView.findViewById(R.id.raceName);
				holder.historyMessage = (TextView)convertView.findViewById(R.id.historyMessage);
				holder.raceInfo = (LinearLayout)convertView.findViewById(R.id.raceInfo);
				holder.histMsg = (LinearLayout)convertView.findViewById(R.id.histMsg);
				holder.histImage = (ImageView)convertView.findViewById(R.id.histImage);
				convertView.setTag(holder);
			}
			else {
				holder = (ListViewHolder) convertView.getTag();
			}

			//通知種別に応じてアイコンを表示
			holder.histImage.setVisibility(View.VISIBLE);
			if("APUSH001".equals(item.pushContentsId)) {
				holder.histImage.setImageResource(R.drawable.ic_notify_kekka);
			}
			else if("APUSH002".equals(item.pushContentsId)) {
				holder.histImage.setImageResource(R.drawable.ic_notify_tokubetsu);
			}
			else if("APUSH003".equals(item.pushContentsId)) {
				holder.histImage.setImageResource(R.drawable.ic_notify_syutsuba);
			}
			else if("APUSH004".equals(item.pushContentsId) || 
					"APUSH005".equals(item.pushContentsId) || 
					"APUSHA05".equals(item.pushContentsId) || 
					"APUSHB05".equals(item.pushContentsId) || 
					"APUSH006".equals(item.pushContentsId)
			) {
				holder.histImage.setImageResource(R.drawable.ic_notify_mytyumokuba);
			}
			else if("APUSH007".equals(item.pushContentsId) || 
					"APUSH008".equals(item.pushContentsId)
			) {
				holder.histImage.setImageResource(R.drawable.ic_notify_win5);
			}
			else if("AMMAG001".equals(item.pushContentsId)) {
				holder.histImage.setImageResource(R.drawable.ic_notify_info);
			}
			else {
				// INVISIBLE rather than GONE keeps the icon's space, so text in rows without an
				// icon stays aligned.
				holder.histImage.setVisibility(View.INVISIBLE);
			}

			if (item.pushRaceYmd != null && !"".equals(item.pushRaceYmd)
					&& item.pushRaceNo != null && !"".equals(item.pushRaceNo)) {

				// 競馬情報
				
				holder.raceInfo.setVisibility(View.VISIBLE);

				// 開催日と曜日を設定する
				Date date = formatDateFrom.parse(item.pushRaceYmd, new ParsePosition(0));
				// pushRaceYmd is read with the yyyyMMdd pattern and written back as M/d.
				String raceYmd = formatDateTo.format(date);

				// "R" is appended before the number goes to StringUtil.toZeroSuppress.
				String raceNo = StringUtil.toZeroSuppress(item.pushRaceNo.concat("R"));
				String yobiCd = Constants.YOBI.get(item.pushYobiCd);
				
				String joName = Constants.JO.get(item.pushRaceJoCd);

				holder.historyTitle.setText(item.pushHistoryTitle);
				holder.raceYmd.setText(raceYmd);
				holder.yobiCd.setText(yobiCd);
				holder.raceNo.setText(raceNo);
				holder.pushRaceJoCd.setText(joName);
				holder.raceName.setText(item.pushHondai10);

				// Race rows hide the message panel; the other two branches hide the race panel
				// instead. Each row therefore shows exactly one of the two.
				holder.histMsg.setVisibility(View.GONE);

				// Any non-empty grade code other than "E" gets bold monospace. The else branch
				// restores the default face, which a recycled row would otherwise keep.
				if (item.pushGradeCd != null && !"".equals(item.pushGradeCd)
						&& !"E".equals(item.pushGradeCd)) {

					// 重賞レースの場合
					holder.raceName.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				}
				else {
					holder.raceName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
			}
			else if (item.pushHistoryMessage != null && !"".equals(item.pushHistoryMessage)) {

				// TOPICS
				
				holder.historyTitle.setText(item.pushHistoryTitle);
				holder.histMsg.setVisibility(View.VISIBLE);
				holder.raceInfo.setVisibility(View.GONE);
				holder.historyMessage.setText(item.pushHistoryMessage);
			}
			else {
				holder.historyTitle.setText(item.pushHistoryTitle);
				holder.raceInfo.setVisibility(View.GONE);
				holder.histMsg.setVisibility(View.VISIBLE);
				// Cleared explicitly so a recycled row does not keep a message from an earlier
				// item.
				holder.historyMessage.setText("");
			}
			
			return convertView;
		}
	}

	/**
	 * プッシュ通知履歴リスト用ビューホルダー.
	 */
	public static class ListViewHolder {

		/** タイトル */
		TextView historyTitle;

		/** 開催日 */
		TextView raceYmd;
		
		/** 曜日 */
		TextView yobiCd;

		/** レース */
		TextView raceNo;
		
		/** 場所 */
		TextView pushRaceJoCd;

		/** 競馬名称 */
		TextView raceName;
		
		/** プッシュ通知履歴メッセージ */
		TextView historyMessage;

		/** レース情報リニアレイアウト */
		LinearLayout raceInfo;
		
		/** TOPICSリニアレイアウト */
		LinearLayout histMsg;
		
		/** アイコン */
		ImageView histImage;

		/**
		 * Only the enclosing activity's adapter creates holders.
		 */
		private ListViewHolder() {}
	}
	
}
