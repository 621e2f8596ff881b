/*
 * Shows the per-day betting balance totals stored on the device, refreshing race, payout and
 * provisional-count data before they are listed, and can pull fresh balance data through
 * BalanceSyncUtil. GetListItemTask runs updateBalanceListInfo on a worker thread when the screen
 * is created, and again when the detail screen returns RESULT_OK, then binds the result to
 * BalanceAdapter. GetBalanceTask first calls balanceSync and rebuilds the list the same way only
 * when the result is "0"; any other result goes to showErrorDialog. Both tasks write listItems and
 * raceUpdateError in the background and read them in onPostExecute, and each shows a
 * non-cancelable spinner while it runs. Tapping a row opens the detail screen for that row's year
 * and month-day.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.HrRaceDao;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.BalanceSyncUtil;
import jp.galvevex.ar.util.RaceOddsUtil;

public class BalanceMenuActivity extends GalveVexActivity {

	/** 収支詳細画面へ遷移のアクティビティコード */
	public static final int SHOW_BALANCE_DETAIL = 1;

	/** 回収率を赤色表示する閾値 */
	private static final BigDecimal threshold = new BigDecimal("100");

	/**
	 * Per-day totals built by updateBalanceListInfo, which is called from both tasks' background
	 * steps; onPostExecute then hands this field, not the task result, to the adapter.
	 */
	private List<BalanceDto> listItems;

	/** 収支情報アダプタ */
	private BalanceAdapter adapter;
	/** 収支情報リストビュー */
	private ListView listView;

	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;

	/**
	 * Races whose RaceOddsUtil.updateRace call returned false in the latest updateBalanceListInfo
	 * run; GetListItemTask passes them to RaceOddsUtil.raceUpdateErrorDialog once the list is
	 * shown.
	 */
	private List<HrRaceDto> raceUpdateError;

	private NumberFormat formatter;

	public BalanceMenuActivity() {
		// Formatter for the default locale, used by the adapter to group counts and amounts, so
		// 12345 shows as "12,345" where commas group digits.
		formatter = NumberFormat.getNumberInstance();
	}

	/**
	 * エラーダイアログ表示
	 *
	 */
	private void showErrorDialog(String errorCode) {

		// "8" comes from the fetch button when AuthUtil.isAuth fails, or from balanceSync's
		// result; any code other than "8" or "9" shows no dialog at all.
		if ("8".equals(errorCode)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("収支を取得できません");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder
				.setMessage("収支を取得していただくには、有料コースのご購入が必要です。"
						+ "\n"
						+ "JRA-VAN IDが未登録の場合は、まず登録を行ってください。");
			builder.setPositiveButton("登録/購入を行う",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

							// ブラウザ画面を起動
							Intent intent = new Intent(BalanceMenuActivity.this, BrowserActivity.class);
							intent.setAction(Intent.ACTION_VIEW);

							startActivity(intent);

							// WebViewを指定したURLへロード
							appBean.getActiveView().loadUrl(
									appBean.getTopPageUrl());

							// Finishing after starting BrowserActivity and loading the top page
							// removes this screen, so going back does not return to the balance
							// list.
							BalanceMenuActivity.this.finish();

						}

					});
			builder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}

					});

			builder.create().show();

		} else if ("9".equals(errorCode)) {

			// "9" builds a non-cancelable dialog whose retry button starts a new GetBalanceTask,
			// which repeats the whole sync from the start.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("取得失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder
				.setMessage("データが取得できませんでした。ネットワーク異常による応答失敗が考えられます。"
						+ "\n"
						+ "ネットワーク接続状況をお確かめの上、再度取得を行ってください。");
			builder.setPositiveButton("再取得",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

							// 収支情報を取得する
							new GetBalanceTask()
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						}

					});
			builder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}

					});

			builder.create().show();

		}

	}

	/**
	 * 収支情報リストの再取得
	 *
	 */
	private List<BalanceDto> updateBalanceListInfo() {

		// Runs on a worker thread from either task, so it touches only the DAOs and fields. First
		// it refreshes race data per race date, then it updates payouts, then it reads daily sums
		// and merges the provisional counts into them.
		BalanceDao balanceDao = new BalanceDao(this);

		HrRaceDao hrRDao = new HrRaceDao(this);

		// Recreated on each run, so races that failed in an earlier load are not reported again.
		raceUpdateError = new ArrayList<HrRaceDto>();

		// 収支上のレース開催日を取得
		List<BalanceDto> raceList = balanceDao.getRaceYPara();

		for (BalanceDto raceBalance : raceList) {

			HrRaceDto raceDto = RaceOddsUtil.getRaceDto(raceBalance);

			// レース情報を更新する
			boolean raceRes = RaceOddsUtil.updateRace(this, raceDto);

			// On success, every race of that date is read back and written into the balance rows;
			// on failure the race is only queued for the error dialog and its rows keep their old
			// data.
			if (raceRes) {

				List<HrRaceDto> hrRaceList = hrRDao.getHrRace(raceDto.raceY,
						raceDto.raceMd);

				for (HrRaceDto dto : hrRaceList) {

					balanceDao.updateRaceInfo(dto, true, false, false);

				}

			} else {

				// 読込エラーダイアログ表示用リスト
				raceUpdateError.add(raceDto);

			}

		}

		// 配当更新が必要なレースを取得して、更新
		List<BalanceDto> payoutList = balanceDao.getUpdatePayout(null);

		// getUpdatePayout(null) selects the rows that still need payouts; the boolean result of
		// updatePayout is not checked, so a failed payout leaves that row as it was.
		for (BalanceDto payoutBalance : payoutList) {

			HrRaceDto raceDto = RaceOddsUtil.getRaceDto(payoutBalance);

			RaceOddsUtil.updatePayout(this, raceDto);

		}

		/** 日ごとの集計を取得 */
		listItems = balanceDao.getSum();

		// 暫定の件数を取得・設定
		List<BalanceDto> unFixedSumList = balanceDao.getUnFixedSum();

		// Pairs each provisional sum with the day row that has the same raceY and raceMd. break
		// stops at the first match, so if two day rows share a date only the first gets the count.
		// Days with no provisional sum keep whatever unFixedKensu getSum gave them.
		for (BalanceDto unFixedSum : unFixedSumList) {
			for (BalanceDto items : listItems) {

				if (unFixedSum.raceY.equals(items.raceY)
						&& unFixedSum.raceMd.equals(items.raceMd)) {

					items.unFixedKensu = unFixedSum.kensu;

					break;

				}

			}

		}

		return listItems;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Only a RESULT_OK return reloads the list; any other result code falls through to
			// default and leaves the list unchanged.
			case SHOW_BALANCE_DETAIL:
				// 収支詳細画面からの返り
				if (resultCode == RESULT_OK) {
					// 収支一覧取得の非同期タスク実行
					new GetListItemTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
					break;
				}
			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 親のonCreate()を呼び出す
		super.onCreate(savedInstanceState);

		// レイアウトを設定する
		setContentView(R.layout.balance_menu);

		// 前の画面で生成したファイルを削除する
		RaceOddsUtil.removeFiles(this);

		// リストビュー生成
		listView = (ListView) findViewById(R.id.balanceListView);

		// 収支一覧取得の非同期タスク実行
		new GetListItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

		// 行クリックリスナー
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The row's raceY and raceMd identify the day. Starting for a result lets a RESULT_OK
			// from the detail screen trigger a reload in onActivityResult.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 収支情報を選択
				BalanceDto item = (BalanceDto) parent.getAdapter()
						.getItem(position);

				// 収支詳細アクティビティへ
				Intent intent = new Intent(BalanceMenuActivity.this,
						BalanceDetailActivity.class);

				// 開催年
				intent.putExtra("raceY", item.raceY);

				// 開催月日
				intent.putExtra("raceMd", item.raceMd);

				intent.setAction(Intent.ACTION_VIEW);

				// 収支詳細画面へ遷移
				startActivityForResult(intent, SHOW_BALANCE_DETAIL);

			}

		});

		// 戻る
		Button btnReturn = (Button) findViewById(R.id.btnReturn);

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BalanceMenuActivity.this.finish();

			}

		});

		// 収支情報取得ボタン
		Button btnGetBalanceMenu = (Button) findViewById(R.id.btnGetBalanceMenu);

		btnGetBalanceMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The ID check runs before the confirmation dialog, so an unregistered user gets
				// the "8" dialog and no sync is started.
				appBean = (GalveVexApplication) getApplicationContext();

				// JRA-VAN IDの登録状況を調べる
				if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {

					// JRA-VAN IDが未登録の場合、登録を促すダイアログを表示する
					showErrorDialog("8");
					return;

				}

				final String workingMode = appBean.getWorkingMode();

				// 収支情報取得確認
				AlertDialog.Builder dlg = new AlertDialog.Builder(
						BalanceMenuActivity.this);
				dlg.setTitle("収支データの取得");
				dlg.setIcon(android.R.drawable.ic_dialog_info);

				// 動作モードごとに表示テキスト変更
				String msg;

				// Only "1" picks the first wording; any other mode, including null, gets the
				// second. The two texts differ only in their last sentence.
				if ("1".equals(workingMode)) {
					msg = "JRA-VANに保存された収支データを8日分取得します。\n"
							+ "\n"
							+ "現在端末に保存されている収支データが更新されます。\n"
							+ "よろしいですか？\n"
							+ "\n"
							+ "※JRA-VANに保存された収支データを取得します。\n"
							+ "実際の投票内容は、ネット・UMACAスマート投票照会にてご確認ください。";
				} else {
					msg = "JRA-VANに保存された収支データを8日分取得します。\n"
							+ "\n"
							+ "現在端末に保存されている収支データが更新されます。\n"
							+ "よろしいですか？\n"
							+ "\n"
							+ "※JRA-VANに保存された収支データを取得します。\n"
							+ "収支リストの買い目が実際に投票されているかは、ネット・UMACAスマート投票照会から確認してください。";
				}
				dlg.setMessage(msg);

				dlg.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();

								// 収支情報を取得する
								new GetBalanceTask()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

						});
				dlg.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();

							}

						});

				dlg.create().show();

			}

		});

	}

	@Override
	public void onDestroy() {

		// 親のonDestroy()を呼び出す
		super.onDestroy();

		// 前の画面で生成したファイルを削除する
		RaceOddsUtil.removeFiles(this);

		// プログレスダイアログを解放する
		if (null != mProgressDialog && mProgressDialog.isShowing()) {

			// Only mProgressDialog is released here; the dialog owned by a running GetBalanceTask
			// is not touched.
			mProgressDialog.dismiss();
			// プログレスダイアログの解放
			mProgressDialog = null;

		}

		finish();

	}

	@Override
	public void onResume() {

		super.onResume();

		// ★アクセス解析
		ScreenViewTracker.logScreenView(FirebaseAnalytics.Param.SCREEN_NAME,
				"収支（日別）", FirebaseAnalytics.getInstance(BalanceMenuActivity.this),
				FirebaseAnalytics.Event.SCREEN_VIEW);

	}

	/**
	 * 行の見た目を設定している
	 */
	public class BalanceAdapter extends ArrayAdapter<BalanceDto> {

		public BalanceAdapter(Context context, int textViewResourceId,
				List<BalanceDto> objects) {

			super(context, textViewResourceId, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BalanceDto item = getItem(position);

			GridViewHolder holder;

			// A null convertView means the row is new, so it is inflated once and its child views
			// are cached in a GridViewHolder tag. Recycled rows reuse that tag instead of calling
			// findViewById again.
			if (convertView == null) {

				// 新しくView(行)を生成する必要があるとき
				convertView = LayoutInflater.from(BalanceMenuActivity.this)
						.inflate(R.layout.balance_list, null);

				// ViewHolderインスタンスを生成
				holder = new GridViewHolder();

				// 日付
				holder.raceYmd = (TextView) convertView
						.findViewById(R.id.raceYmd);
				// 曜日
				holder.raceYobi = (TextView) convertView
						.findViewById(R.id.raceYobi);
				// 件数
				holder.kensu = (TextView) convertView.findViewById(R.id.kensu);
				// 賭け金
				holder.money = (TextView) convertView.findViewById(R.id.money);
				// 収支
				holder.total = (TextView) convertView.findViewById(R.id.total);
				// 払戻金
				holder.payout = (TextView) convertView
						.findViewById(R.id.payout);
				// 回収率
				holder.kaishu = (TextView) convertView
						.findViewById(R.id.kaishu);
				// 暫定
				holder.unFixed = (LinearLayout) convertView
						.findViewById(R.id.unFixed);
				// 暫定件数
				holder.unFixedKensu = (TextView) convertView
						.findViewById(R.id.unFixedKensu);

				// ViewHolderをViewにタグづけする
				convertView.setTag(holder);
			} else {

				// すでにViewが生成されているときはそのViewからViewHolderを取得して利用する
				holder = (GridViewHolder) convertView.getTag();

			}

			// 日付に"/"挿入
			SimpleDateFormat orgFormatter = new SimpleDateFormat("yyyyMMdd");
			// raceY and raceMd are joined and parsed as yyyyMMdd, then re-emitted with slashes, so
			// a four-digit year plus a four-digit month-day becomes yyyy/MM/dd.
			SimpleDateFormat targetFormatter = new SimpleDateFormat(
					"yyyy/MM/dd");
			String ymdStr = targetFormatter.format(orgFormatter.parse(
					item.raceY + item.raceMd, new ParsePosition(0)));

			// In the setters below, total uses "%1$+,3d", which always prints a sign and grouping
			// with a minimum width of three, so 1500 shows as "+1,500", -200 as "-200" and 0 as "
			// +0".
			holder.raceYmd.setText(ymdStr);
			// 曜日
			holder.raceYobi.setText(Constants.YOBI.get(item.yobiCd));

			// 件数
			holder.kensu.setText(formatter.format(item.kensu));
			// 賭け金
			holder.money.setText(formatter.format(item.money));

			// 収支
			holder.total.setText(String.format("%1$+,3d", item.total));

			// 払戻金
			holder.payout.setText(formatter.format(item.payout));

			// 回収率
			holder.kaishu.setText(item.sumKaishu);

			// 暫定件数
			holder.unFixedKensu.setText(formatter.format(item.unFixedKensu));
			// The provisional block is shown only for a positive count, so zero hides it. It is
			// set on every call because a recycled row may still show it from another day.
			if (item.unFixedKensu.intValue() > 0) {
				holder.unFixed.setVisibility(View.VISIBLE);
			} else {
				holder.unFixed.setVisibility(View.GONE);
			}

			// yobiCd "0" or "1" is blue, "2" or "3" is red, and any other code, including null, is
			// black.
			if ("0".equals(item.yobiCd) || "1".equals(item.yobiCd)) {

				holder.raceYobi.setTextColor(getContext().getResources().getColor(R.color.blue));

			} else if ("2".equals(item.yobiCd) || "3".equals(item.yobiCd)) {

				holder.raceYobi.setTextColor(getContext().getResources().getColor(R.color.red));

			} else {

				holder.raceYobi.setTextColor(getContext().getResources().getColor(R.color.black));

			}

			/** 回収率が100%以上の時は赤にする */
			if (new BigDecimal(item.sumKaishu).compareTo(threshold) >= 0) {

				// sumKaishu must be a plain decimal string, because the BigDecimal constructor
				// throws NumberFormatException on anything else, including null.
				holder.kaishu.setTextColor(getContext().getResources().getColor(R.color.red));

			} else {

				holder.kaishu.setTextColor(getContext().getResources().getColor(R.color.black));

			}

			// 偶数行の背景色を変更する
			if ((position % 2) == 0) {

				// Even positions, counting from zero, are white and odd ones light cyan. The
				// background is reset on every call so recycled rows do not keep the colour of
				// their previous position.
				convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.white));

			} else {

				convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.lightcyan));

			}

			// 生成したViewを返す
			return convertView;

		}

	}

	/** 日ごとの収支一覧を取得する処理 */
	public class GetListItemTask extends
			AsyncTask<String, Integer, List<BalanceDto>> {

		/**
		 * Runs off the UI thread; params is ignored, and callers pass null.
		 */
		@Override
		public List<BalanceDto> doInBackground(String... params) {

			List<BalanceDto> listItems
			// 収支情報をデータベースから取得する
			= updateBalanceListInfo();

			return listItems;

		}

		@Override
		public void onPostExecute(List<BalanceDto> result) {

			adapter = new BalanceAdapter(BalanceMenuActivity.this,
					R.layout.balance_list, listItems);
			listView.setAdapter(adapter);

			// Dismissed after the adapter is set, so the spinner covers the whole load.
			if (null != mProgressDialog && mProgressDialog.isShowing()) {

				mProgressDialog.dismiss();
				// プログレスダイアログの解放
				mProgressDialog = null;

			}

			// レース情報の更新でエラーがあった場合のダイアログ処理
			RaceOddsUtil.raceUpdateErrorDialog(BalanceMenuActivity.this, raceUpdateError,
					"「戻る」をタップし、再度「収支」をタップしてください。");

		}

		/**
		 * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so the user
		 * waits for onPostExecute to dismiss it.
		 */
		@Override
		public void onPreExecute() {

			/* 準備中である事をアラートで出す */
			mProgressDialog = new ProgressDialog(BalanceMenuActivity.this);

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("読み込み中...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}

	}

	/**
	 * Holds one row's views so getView can refill a recycled row without looking its children up
	 * again.
	 */
	public static class GridViewHolder {

		TextView raceYmd, raceYobi, kensu, money, total, payout, kaishu,
				unFixedKensu;

		LinearLayout unFixed;

		private GridViewHolder() {
		}

	}

	/**
	 * 収支データを取得する非同期処理
	 *
	 */
	public class GetBalanceTask extends AsyncTask<String, Integer, String> {

		/** 進捗ダイアログ */
		ProgressDialog getBProgressDialog;

		/**
		 * balanceSync returns "0" on success, and only then is the list rebuilt here; any other
		 * code is passed to onPostExecute unchanged.
		 */
		@Override
		public String doInBackground(String... params) {

			BalanceSyncUtil syncBalance = new BalanceSyncUtil(BalanceMenuActivity.this);

			String resultMessage = syncBalance.balanceSync();

			if ("0".equals(resultMessage)) {

				listItems = updateBalanceListInfo();

			}

			return resultMessage;

		}

		@Override
		public void onPostExecute(String resultMessage) {

			// On failure the spinner is closed before the error dialog, and the early return
			// leaves the current adapter and list as they were.
			if (!"0".equals(resultMessage)) {

				getBProgressDialog.dismiss();
				getBProgressDialog = null;

				// エラーダイアログ表示
				showErrorDialog(resultMessage);

				return;

			}

			// listItems was rebuilt in doInBackground, so the new adapter shows the synced data.
			adapter = new BalanceAdapter(BalanceMenuActivity.this,
					R.layout.balance_list, listItems);
			BalanceMenuActivity.this.listView.setAdapter(adapter);

			// プログレスダイアログの解放
			getBProgressDialog.dismiss();
			getBProgressDialog = null;

			Toast.makeText(BalanceMenuActivity.this, "取得が完了しました",
					Toast.LENGTH_SHORT).show();

		}

		/**
		 * Each GetBalanceTask has its own dialog, separate from mProgressDialog, so a sync does
		 * not replace the load task's spinner.
		 */
		@Override
		public void onPreExecute() {

			// 進捗ダイアログ生成
			getBProgressDialog = new ProgressDialog(BalanceMenuActivity.this);
			getBProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			getBProgressDialog.setMessage("取得中です...");
			getBProgressDialog.setCancelable(false);
			getBProgressDialog.show();

		}

	}

}
