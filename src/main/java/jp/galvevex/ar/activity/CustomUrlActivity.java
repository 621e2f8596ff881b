/*
 * Checks a custom-scheme Intent's query and either stores a target URL or marks a startup-only
 * launch in the fields. onCreate runs the check first, then reads those fields. On failure it sets
 * the shared appBean's load URL to the error URL. In every case it then starts SplashActivity and
 * finishes itself.
 */
package jp.galvevex.ar.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.util.List;

import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;

/**
 * JRAVANカスタムスキーム実装Activity
 */
public class CustomUrlActivity extends GalveVexActivity {

	/** スキームで受け取るqueryパラメータ名 */

	/** 起動モード */
	private static final String QUERY_MODE = "m";
	/**
	 * Mode "2" only starts the app; mode "1", checked inline below, opens the URL given in arg1.
	 */
	private static final String QUERY_MODE_STARTUP = "2";
	/** 引数1のパラメータ名 */
	private static final String QUERY_ARG_ONE = "arg1";

	/** スキームから受け取ったURL */
	private String toUrl = null;
	/** 起動のみかどうか */
	private boolean isStartupOnly = false;

	/**
	 * 呼び出しの形式をチェック
	 */
	private boolean checkCustomUrlIntent(Intent intent){
		if (intent == null) {
			return false;
		}
		if (intent.getData() == null) {
			return false;
		}
		Uri data = intent.getData();
		// 起動モード判定
		if (containsQuery(QUERY_MODE, data)) {
			String mode = data.getQueryParameter(QUERY_MODE);
			if ("1".equals(mode)) {
				// [1] 指定URLを開く
				if (!containsQuery(QUERY_ARG_ONE, data)) {
					return false;
				}
				String queryStr = data.getQuery();
				toUrl = queryStr.substring(queryStr.indexOf(QUERY_ARG_ONE) + QUERY_ARG_ONE.length() + 1);
				// 入力URL妥当性チェック
				if(!URLUtil.isValidUrl(toUrl)){
					return false;
				}
				// 画面許可URLチェック
				Uri toUri = Uri.parse(toUrl);
				String path = toUri.getPath();
				String host = toUri.getHost();
				GalveVexApplication app = (GalveVexApplication) getApplication();
				// The target host must exactly equal the app's configured host or domain.
				if (host == null || !(host.equals(app.getHost()) || host.equals(app.getDomain()))) {
					return false;
				}
				List<String> schemeAllowUrlList = app.getSchemePermissionUrlList();
				// A null permission list means any path on an allowed host passes.
				if (schemeAllowUrlList == null) {
					return true;
				}
				// The path must match a listed entry exactly.
				if (schemeAllowUrlList.contains(path)) {
					return true;
				}
				return false;

			} else if (QUERY_MODE_STARTUP.equals(mode)) {
				// [2]起動のみ
				isStartupOnly = true;
				return true;
			} else {
				// ERROR_PATH
				return false;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (checkCustomUrlIntent(getIntent())) {
			// isStartupOnly is set only by mode 2, so a valid mode-1 call always has toUrl set
			// here.
			if (!isStartupOnly) {
				appBean.setLoadUrl(toUrl);
				appBean.setStartUrlScheme(true);
			}
		} else {
			String errorcustomurl = appBean.getErrorCustomUrl();
			appBean.setLoadUrl(errorcustomurl);
		}

		// When WebViews already exist, the splash relaunches like a launcher tap and resets the
		// task if needed. Otherwise it starts as a plain view in a new task.
		if(appBean.getWebViewList() != null && appBean.getWebViewList().size() > 0){
			Intent newIntent = new Intent(appBean, SplashActivity.class);
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setAction(Intent.ACTION_MAIN);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}else{
			Intent newIntent = new Intent(appBean, SplashActivity.class);
			newIntent.setAction(Intent.ACTION_VIEW);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}
			finish();
	}

	/**
	 * Uriが特定のqueryをもっているかチェック
	 */
	private static boolean containsQuery(String query, Uri uri) {
		try {
			String value = uri.getQueryParameter(query);
			// An empty value counts the same as a missing parameter.
			return value != null && !"".equals(value);
		} catch (NullPointerException e) {
			// A null uri throws here and is reported as no match.
			return false;
		}
	}

}
