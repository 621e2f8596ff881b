/*
 * Handles a JavaScript call that adds bets from the web page to a stored purchase list.
 * getJsonValue parses the JSON argument into a PurchaseBean and validate checks it. perform then
 * does one of three things: it saves single selections at once, warns when nothing is selected, or
 * shows a list dialog whose first row hands a bundled bet to the subclass's addBundle. Saving
 * first finds or creates a history row for the race date through getParentId, which drops the
 * first listed date once more than eight are stored. It then writes one PurchaseDto per selection
 * and confirms with a dialog and a toast. purchaseBean is shared state, so getJsonValue must run
 * before the other methods.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dao.PurchaseHistoryDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.dto.PurchaseHistoryDto;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.RaceOddsUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only addBundle. dlg and enableAdd are instance fields, so they keep their
 * values across calls to perform on the same object.
 */
public abstract class AddPurchase extends JavaScript {
	protected PurchaseBean purchaseBean;
	private AlertDialog dlg;
	/**
	 * Guards the list dialog against a second add. The first tap on any row turns it false and
	 * nothing shown sets it back, so later taps on this object's dialogs only dismiss them.
	 */
	private boolean enableAdd = true;
	
	/**
	 * 予想テキストの区切り文字.
	 */
	private static final String[] sYosoSeparator = new String[] {"-", "→", ","};
	
	/**
	 * 方式コードと表示名の対応表.
	 */
	private static final Map<String, String> HOUSHIKI1;
	private static final Map<String, String> HOUSHIKI2;
	
	static {
		// HOUSHIKI1 serves every bet type except codes 6 and 8. The two tables differ only at keys
		// 3 and 6: houshiki 3 reads 1軸流し here but 1着流し in HOUSHIKI2.
		HOUSHIKI1 = new HashMap<String, String>();
		
		HOUSHIKI1.put("1", "ﾌｫｰﾒｰｼｮﾝ");
		HOUSHIKI1.put("2", "ﾎﾞｯｸｽ");
		HOUSHIKI1.put("3", "1軸流し");
		HOUSHIKI1.put("4", "2着流し");
		HOUSHIKI1.put("5", "3着流し");
		HOUSHIKI1.put("6", "2軸流し");
		HOUSHIKI1.put("7", "1, 3着流し");
		HOUSHIKI1.put("8", "2, 3着流し");
		HOUSHIKI1.put("9", "1軸流しﾏﾙﾁ");
		HOUSHIKI1.put("A", "2軸流しﾏﾙﾁ");
		
		/* 式別コード:6,8 */
		HOUSHIKI2 = new HashMap<String, String>();
		
		HOUSHIKI2.put("1", "ﾌｫｰﾒｰｼｮﾝ");
		HOUSHIKI2.put("2", "ﾎﾞｯｸｽ");
		HOUSHIKI2.put("3", "1着流し");
		HOUSHIKI2.put("4", "2着流し");
		HOUSHIKI2.put("5", "3着流し");
		HOUSHIKI2.put("6", "1, 2着流し");
		HOUSHIKI2.put("7", "1, 3着流し");
		HOUSHIKI2.put("8", "2, 3着流し");
		HOUSHIKI2.put("9", "1軸流しﾏﾙﾁ");
		HOUSHIKI2.put("A", "2軸流しﾏﾙﾁ");
	}
	
	/**
	 * 何もしないダミーリスナ.
	 */
	private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		// Android closes an AlertDialog by itself after a button click, so an empty body is enough
		// for OK.
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	/**
	 * JavaScripの実行本体
	 * @param context アプリケーション実行コンテキスト
	 * @param param JavaScriptに渡された引数文字列
	 * @return 実行結果.成功・失敗
	 */
	@Override
	public Boolean perform(Context context, String param) {
		// Rows for the bundle dialog. The list stays unused in the two branches that return early.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		// Selections take priority: when any exist, a bundle in the same payload is not offered
		// and the selections are saved directly.
		if (this.purchaseBean.getSelectCount() > 0) {
			//通常投票
			addSelect(context);
			return true;
		} else if (this.purchaseBean.getSelectCount() < 1 && this.purchaseBean.getBundleCount() < 1) {
			// 点数が0だったらごめんなさい
			// タイトル、ボタン、メッセージを設定
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("購入予定に追加");
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setCancelable(false);
			alertDialog.setMessage(R.string.MSG_ALERT_ADD_PURCHASE_SELECT);
			// OKボタン
			alertDialog.setPositiveButton("OK", finishListener);
			alertDialog.create().show();
			return true;
		} else if (this.purchaseBean.getSelectCount() < 1 && this.purchaseBean.getBundleCount() > 0) {
			// まとめ投票
			
			if ("6".equals(purchaseBean.shikibetsu) || "8".equals(purchaseBean.shikibetsu)) {
				// param is reused to hold the bet-style label. For example, bet type 6 with
				// houshiki 3 gives 1着流し, while any type other than 6 or 8 with houshiki 3 gives
				// 1軸流し.
				param = HOUSHIKI2.get(this.purchaseBean.houshiki);
			} else if ("3".equals(purchaseBean.shikibetsu) && !ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.douwaku)) {
				// 同枠指定あり
				param = new StringBuilder().append(HOUSHIKI1.get(this.purchaseBean.houshiki)).append("＋同枠").toString();
			} else {
				param = HOUSHIKI1.get(this.purchaseBean.houshiki);
			}
			
			Map<String, String> item = new HashMap<String, String>();
			// The title is the bet-type name, then the style label, then を追加. For type 3 with a
			// douwaku value and houshiki 2, the middle reads ﾎﾞｯｸｽ＋同枠. A code that is absent from
			// a table appends the text null.
			item.put("title", new StringBuilder().append(Constants.SHIKIBETSU.get(purchaseBean.shikibetsu)).append(param).append("を追加").toString());
			item.put("comment", "追加点数：全" + this.purchaseBean.getBundleCount() + "点");
			list.add(item);
		}
		// The cancel row is appended last and has no comment, so SimpleAdapter leaves its second
		// text line blank.
		Map<String, String> item = new HashMap<String, String>();
		item.put("title", "キャンセル");
		list.add(item);

		SimpleAdapter adapter = new SimpleAdapter(context, list, android.R.layout.simple_list_item_2, new String[] {"title", "comment"}, new int[] {android.R.id.text1, android.R.id.text2});

		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		// リスナー登録
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int selectIndex, long arg3) {
				// Index 0 is the bundle row when one was added. Tapping cancel also uses up
				// enableAdd.
				if (enableAdd) {
					enableAdd = false;
					
					if (selectIndex == 0) {
						addBundle(context);
					}
				}
				
				// dlg is read from the field rather than captured, because it is assigned below.
				// The dialog is shown only after that assignment, so the field is set before any
				// click can arrive.
				dlg.dismiss();
			}
		});

		dlg = new AlertDialog.Builder(context)
		.setTitle("購入予定に追加")
		.setView(listView)
		.create();
		dlg.show();
		return true;
	}
	
	/**
	 * まとめ登録処理.
	 * ポップアップから呼ばれるので抽象メソッド.
	 * @param context アプリケーション実行コンテキスト
	 */
	public abstract void addBundle(Context context);
	
	/**
	 * 通常の登録処理.
	 * @param context アプリケーション実行コンテキスト
	 */
	public void addSelect(Context context) {
		// Resolving the parent first lets getParentId prune old history before any new rows are
		// written.
		Long id = getParentId(context);

		//まとめのクリア
		clearPurchase();
		
		// 保存
		if (id != null) {
			PurchaseDao d = new PurchaseDao(context);

			// Each selection becomes its own row under the same parent id.
			for (PurchaseBean.SelectBean select : this.purchaseBean.selectList) {
				PurchaseDto dto = select.getSelectDto(context);
				dto.purchaseHistoryId = id;
				d.save(dto);
			}

			// 完了
			showMessage(context);
		}
	}
	
	/**
	 * Returns the id of the history row for this race date, creating one if needed. Returns null
	 * when the newly created row is the one removed by pruning.
	 */
	public Long getParentId(Context context){
		PurchaseHistoryDao h = new PurchaseHistoryDao(context);
		PurchaseDao d = new PurchaseDao(context);

		PurchaseHistoryDto dto = new PurchaseHistoryDto();
		dto.raceY = this.purchaseBean.raceY;
		dto.raceMd = this.purchaseBean.raceMd;

		// A result whose id is null is treated as meaning no row exists yet for this race date.
		PurchaseHistoryDto tmpDto = h.getRow(dto);

		if (tmpDto.id == null) {
			// insert
			Long id = h.save(dto);

			List<PurchaseHistoryDto> historyList = h.list(dto);
			// More than eight rows triggers removal of the first listed one; for example, nine
			// rows after the insert leave eight. Only one row is removed per call.
			if(historyList != null && historyList.size() > 8){
				Long tmpId = historyList.get(0).id;

				//parent削除
				h.delete(tmpId);
				//child削除
				d.deleteHistory(tmpId);

				Map<String,String> raceList = new HashMap<String, String>();
				// The key and the value are both raceY followed by raceMd, and this is the form
				// RaceOddsUtil.removeUnusedData receives here.
				raceList.put(historyList.get(0).raceY + historyList.get(0).raceMd, historyList.get(0).raceY + historyList.get(0).raceMd);
				//不要なオッズデータ削除
				RaceOddsUtil.removeUnusedData(context, raceList);

				// If the pruned row is the one just inserted, the date cannot be kept, so the user
				// is told and no id is returned.
				if(id != null && id.equals(tmpId)){
					//レースが先頭だった場合保存しない
					Toast.makeText(context, "購入予定に追加できません。", Toast.LENGTH_LONG).show();
					return null;
				}
			}

			// tmpDto is reused only to carry the new id to the shared return.
			tmpDto.id = id;
		}
		
		return tmpDto.id;
	}
	
	/**
	 * Calls clearPurchase() in the page through the base class's UI-thread loader.
	 */
	public void clearPurchase(){
		// 変数初期化
		loadUrlOnUiThread("javascript:clearPurchase()");
	}
	
	/**
	 * Holds one parsed request: the race identity, an optional list of single selections, and one
	 * bundled bet described by the remaining fields. It is an inner class, so SelectBean and
	 * getMoney can reach the enclosing instances.
	 */
	public class PurchaseBean {
		public String raceY;
		public String raceMd;
		public String raceJoCd;
		public String raceKai;
		public String raceHi;
		public String raceNo;
		public String yobiCd;
		public String houshiki;

		public String shikibetsu;
		public String count;
		public String box;
		public String douwaku;
		public String form1;
		public String form2;
		public String form3;
		public String jiku1;
		public String jiku2;
		public String aite;
		public String tyaku1;
		public String tyaku2;
		public String tyaku3;
		
		public ArrayList<SelectBean> selectList;
		
		/**
		 * Creates the list on first use. A bean with no selections keeps it null, which
		 * getSelectCount reports as 0.
		 */
		public void addSelect(String selectShikibetsu, String uma, String umaKumi) {
			if (selectList == null) {
				selectList = new ArrayList<SelectBean>();
			}
			
			SelectBean select = new SelectBean();
			
			select.selectShikibetsu = selectShikibetsu;
			select.uma = uma;
			select.umaKumi = umaKumi;
			
			selectList.add(select);
		}
		
		/**
		 * 通常投票の件数を返す.
		 * @return 通常投票の件数
		 */
		public int getSelectCount() {
			if (this.selectList == null || this.selectList.size() == 0) {
				return 0;
			} else {
				return this.selectList.size();
			}
		}
		
		/**
		 * 金額を取得する.
		 * @param context アプリケーション実行コンテキスト
		 * @return 金額
		 */
		private int getMoney(Context context, String shikibetsu) {
			// The stake for each bet type comes from preferences under P000 plus the type code;
			// for example, type 5 reads key P0005.
			String str = PreferencesUtil.getPreference(context, new StringBuilder("P000").append(shikibetsu).toString());
			int money;
			
			try {
				money = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				money = 1;
			}

			// A stored 0 also becomes 1. Negative values are returned unchanged.
			if (money == 0) {
				money = 1;
			}
			
			return money;
		}
		
		/**
		 * One single selection. It reads the race fields from the enclosing PurchaseBean when
		 * building its row.
		 */
		public class SelectBean {
			public String selectShikibetsu;
			public String uma;
			public String umaKumi;
			
			public SelectBean() {
			}
			
			public PurchaseDto getSelectDto(Context context) {
				PurchaseDto dto = new PurchaseDto();
				dto.raceY = PurchaseBean.this.raceY;
				dto.raceMd = PurchaseBean.this.raceMd;
				dto.raceJoCd = PurchaseBean.this.raceJoCd;
				dto.raceKai = PurchaseBean.this.raceKai;
				dto.raceHi = PurchaseBean.this.raceHi;
				dto.raceNo = PurchaseBean.this.raceNo;
				dto.yobiCd = PurchaseBean.this.yobiCd;
				// Single selections use style code 0 and count as one bet.
				dto.houshiki = "0";
				dto.shikibetsu = this.selectShikibetsu;
				dto.childCount = 1;
				dto.kaime1 = Constants.SHIKIBETSU.get(this.selectShikibetsu);
				dto.money = getMoney(context, dto.shikibetsu);
				// Formats the current time as an ISO date, a space, then 24-hour time with
				// seconds.
				dto.registTime = String.format("%1$tF %1$tT", new Date());
				dto.dataKbn = "0";
				dto.oddsFlg = "0";
				dto.haraiFlg = "0";

				// uma fills mark1 and kaime2 first. A non-null umaKumi below overwrites both.
				if (uma != null) {
					dto.mark1 = uma;
					dto.kaime2 = uma;	// 馬番の買い目はここに格納する
				}
				
				if (umaKumi != null) {
					dto.kaime2 = umaKumi;	// 馬組の買い目はここに格納
					
					//馬組のテキストを区切り文字で分割してmark1〜mark3に設定
					String separator;
					// The separator is chosen by precedence: '-' first, then '→', otherwise ','.
					// For example, 3-5-7 splits into mark1 3, mark2 5 and mark3 7.
					if (this.umaKumi.contains(sYosoSeparator[0])) {
						separator = sYosoSeparator[0];
					} else if (this.umaKumi.contains(sYosoSeparator[1])) {
						separator = sYosoSeparator[1];
					} else {
						separator = sYosoSeparator[2];
					}
					
					// A value that contains none of the separators splits on ',' into itself, so
					// it lands whole in mark1.
					String[] parts = this.umaKumi.split(separator);

					int cnt = 0;
					for (String part : parts) {
						if (cnt == 0) {
							dto.mark1 = part;
						} else if (cnt == 1) {
							dto.mark2 = part;
						} else {
							// Every part after the second is written to mark3, so 1-2-3-4 leaves
							// mark3 as 4.
							dto.mark3 = part;
						}
						cnt++;
					}
				}
				// The odds lookup runs last because it takes the finished dto, marks included.
				dto.stringOdds = getOdds(context, dto);
				return dto;
			}
		}
		
		/**
		 * DBから取得したオッズを文字列にして返す.
		 * @param context アプリケーション実行コンテキスト
		 * @param dto オッズを取得する購入データ
		 * @return オッズ文字列
		 */
		private String getOdds(Context context, PurchaseDto dto) {
			// The DAO is chosen by bet type and queried with the whole dto.
			return RaceOddsUtil.getDao(context, dto.shikibetsu).getOdds(dto);
		}

		// まとめ投票処理
		public PurchaseDto getBundleDto(Context context) {
			PurchaseDto dto = new PurchaseDto();
			dto.raceY = raceY;
			dto.raceMd = raceMd;
			dto.raceJoCd = raceJoCd;
			dto.raceKai = raceKai;
			dto.raceHi = raceHi;
			dto.raceNo = raceNo;
			dto.yobiCd = yobiCd;
			dto.houshiki = houshiki;
			dto.shikibetsu = shikibetsu;
			dto.childCount = getBundleCount();
			dto.kaime1 = Constants.SHIKIBETSU.get(shikibetsu);
			dto.odds = null;
			dto.money = getMoney(context, shikibetsu);
			dto.registTime = String.format("%1$tF %1$tT", new Date());
			dto.dataKbn = "0";
			dto.oddsFlg = "0";
			dto.haraiFlg = "0";

			if ("6".equals(shikibetsu) || "8".equals(shikibetsu)) {
				dto.kaime2 = HOUSHIKI2.get(houshiki);
			} else {
				dto.kaime2 = HOUSHIKI1.get(houshiki);
			}
			dto.mark1 = dto.kaime2;
			
			return dto;
		}

		/**
		 * まとめ購入の件数を返す.
		 * @return まとめ購入の件数
		 */
		public int getBundleCount() {
			// A null count means there is no bundle. Any other value must parse as an int, or
			// NumberFormatException propagates.
			if (count == null) {
				return 0;
			} else {
				return Integer.parseInt(count);
			}
		}
	}
	
	/**
	 * Skips the confirmation dialog when the stored flag is 1, but the toast at the end is shown
	 * in either case.
	 */
	public void showMessage(Context context) {
		if (!"1".equals(PreferencesUtil.getPreference(context.getApplicationContext(), PreferencesUtil.getResourseString(context.getApplicationContext(), R.string.KEY_ADD_PURCHASE_DIALOG)))) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.disable_check, null);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.disable_check);
			// Each toggle writes 1 or 0 at once, so ticking the box suppresses the dialog on later
			// adds.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton compoundbutton, boolean b) {
					String disable;
					if (checkBox.isChecked()) {
						disable = "1";
					} else {
						disable = "0";
					}
					
					PreferencesUtil.setPreference(context.getApplicationContext(), PreferencesUtil.getResourseString(context.getApplicationContext(), R.string.KEY_ADD_PURCHASE_DIALOG), disable);
				}
			});
			
			// context must be an Activity here, and a BrowserActivity for the second button, or
			// the casts throw ClassCastException.
			GalveVexApplication application = (GalveVexApplication)((Activity)context).getApplication();
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			
			// Working mode 1 selects the simulation wording. Any other value gets the standard
			// purchase text.
			if ("1".equals(application.getWorkingMode())) {
				//シミュレーションモード
				alertDialog.setTitle("購入シミュレーションに追加しました");
				alertDialog.setMessage("画面下部の「購入予定」へ進み、収支管理にご利用下さい。\n\n※購入シミュレーションに追加しましたが、投票は完了しておりません。\n\n投票を完了するには、画面下部の「購入予定」へ進み、「投票送信」をタップしてください。");
			} else {
				alertDialog.setTitle("購入予定に追加しました");
				alertDialog.setMessage("購入予定に追加しましたが、投票は完了しておりません。\n\n投票を完了するには、画面下部の「馬券購入」へ進み、「投票送信」をタップしてください。");
			}

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setCancelable(false);
			alertDialog.setView(view);
			// OKボタン
			alertDialog.setPositiveButton("OK", finishListener);
			alertDialog.setNegativeButton("購入予定へ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((BrowserActivity)context).onClickPurchaseList(null);
				}
			});
			alertDialog.create().show();
		}
		
		Toast.makeText(context, "購入予定に追加しました。", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean isExclusion() {
		return true;
	}

	/**
	 * JSON変数を取り出す.
	 * @param param JavaScriptから渡された変数文字列
	 */
	@Override
	public void getJsonValue(String param) {
		try {
			// Every key read below is required: getString, getJSONArray and getJSONObject throw
			// JSONException when a key is missing, and that exception ends up wrapped below.
			JSONObject json = new JSONObject(param);
			
			this.purchaseBean = new PurchaseBean();
			
			this.purchaseBean.raceY = getJsonString(json.getString("race_y"));
			this.purchaseBean.raceMd = getJsonString(json.getString("race_md"));
			this.purchaseBean.raceJoCd = getJsonString(json.getString("race_jo_cd"));
			this.purchaseBean.raceNo = getJsonString(json.getString("race_no"));
			this.purchaseBean.raceKai = getJsonString(json.getString("race_kai"));
			this.purchaseBean.raceHi = getJsonString(json.getString("race_hi"));
			this.purchaseBean.yobiCd = getJsonString(json.getString("yobi_cd"));
			
			JSONArray selectJson = json.getJSONArray("select");
			if (selectJson != null) {
				// Set to 0 for selections, but the bundle block below runs afterwards and replaces
				// it with the bundle's style.
				this.purchaseBean.houshiki = "0";	//通常
				
				for (int i = 0; i < selectJson.length(); i++) {
					JSONObject selectObject = selectJson.getJSONObject(i);

					String shikibetsu = getJsonString(selectObject.getString("shikibetsu"));
					String uma = getJsonInteger(selectObject.getString("uma"));
					String umaKumi = getJsonString(selectObject.getString("uma_kumi"));
					
					this.purchaseBean.addSelect(shikibetsu, uma, umaKumi);
				}
			}
			
			JSONObject bundleJson = json.getJSONObject("bundle");
			if (bundleJson != null) {
				this.purchaseBean.shikibetsu = getJsonString(bundleJson.getString("shikibetsu"));
				this.purchaseBean.houshiki = getJsonString(bundleJson.getString("houshiki"));
				this.purchaseBean.count = getJsonInteger(bundleJson.getString("count"));
				this.purchaseBean.box = getJsonString(bundleJson.getString("box"));
				this.purchaseBean.douwaku = getJsonString(bundleJson.getString("douwaku"));
				this.purchaseBean.form1 = getJsonString(bundleJson.getString("form1"));
				this.purchaseBean.form2 = getJsonString(bundleJson.getString("form2"));
				this.purchaseBean.form3 = getJsonString(bundleJson.getString("form3"));
				this.purchaseBean.jiku1 = getJsonString(bundleJson.getString("jiku1"));
				this.purchaseBean.jiku2 = getJsonString(bundleJson.getString("jiku2"));
				this.purchaseBean.tyaku1 = getJsonInteger(bundleJson.getString("tyaku1"));
				this.purchaseBean.tyaku2 = getJsonInteger(bundleJson.getString("tyaku2"));
				this.purchaseBean.tyaku3 = getJsonInteger(bundleJson.getString("tyaku3"));
				this.purchaseBean.aite = getJsonString(bundleJson.getString("aite"));
			}
		} catch (JSONException e) {
			// Parse errors surface as an unchecked exception with the JSONException as its cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 入力値のチェックをする.
	 * @return 異常の場合にfalseを返却
	 */
	@Override
	public boolean validate() {
		// Requires getJsonValue to have run first. Each of the seven race fields must be non-blank
		// and pass its format check.
		if (ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceY)
				|| !ValidateUtil.isRaceY(this.purchaseBean.raceY)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceMd)
				|| !ValidateUtil.isRaceMd(this.purchaseBean.raceMd)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceJoCd)
				|| !ValidateUtil.isRaceJoCd(this.purchaseBean.raceJoCd)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceNo)
				|| !ValidateUtil.isRaceNo(this.purchaseBean.raceNo)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceKai)
				|| !ValidateUtil.isRaceKai(this.purchaseBean.raceKai)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.raceHi)
				|| !ValidateUtil.isRaceHi(this.purchaseBean.raceHi)
				|| ValidateUtil.isNullOrEmptyWithTrim(this.purchaseBean.yobiCd)
				|| !ValidateUtil.isYobiCd(this.purchaseBean.yobiCd)
			) {
			return false;
		}

		// Each selection is checked for bet type, uma and umaKumi, and the first failure rejects
		// the whole request.
		if (this.purchaseBean.getSelectCount() > 0) {
			for (PurchaseBean.SelectBean select : this.purchaseBean.selectList) {
				if (!ValidateUtil.isShikibetsu(select.selectShikibetsu)) {
					return false;
				}
				if (!ValidateUtil.isUma(select.uma)) {
					return false;
				}
				if (!ValidateUtil.isUmaKumi(select.umaKumi)) {
					return false;
				}
			}
		}
		
		return true;
	}
}
