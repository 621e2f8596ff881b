/*
 * Leads the user into the betting browser in three stages. checkIpatInfo asks for missing
 * credentials, and ipatLoginOperation attaches a UI-less NoticeFragment and starts
 * IpatNoticeActivity from it. On RESULT_OK, the fragment's onActivityResult builds the browser
 * Intent with createBrowserIntent and reports which entry was used. Because the notice result
 * arrives at the fragment, the flow stays in this class rather than the calling activity's
 * onActivityResult. The fragment also saves win5 so the choice survives the activity being
 * recreated.
 */
package jp.galvevex.ar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.galvevex.ar.activity.DialogBrowserActivity;
import jp.galvevex.ar.activity.IpatBrowserActivity;
import jp.galvevex.ar.activity.IpatNoticeActivity;
import jp.galvevex.ar.activity.IpatSettingActivity;
import jp.galvevex.ar.common.GalveVexApplication;

/**
 * IPAT（ネット投票）ログインのUtil.
 * IPAT設定を確認し、ネット投票利用時の注意に同意した後、IPATの画面をIPATブラウザで開く.
 * 呼出し元はActivityであること.
 */
public class IpatUtil {

	// 注意画面の結果を受け取るフラグメントのタグ
	private static final String NOTICE_FRAGMENT_TAG = "IpatUtil.notice";
	// 注意画面の要求コード
	private static final int SHOW_IPAT_NOTICE = 1;
	// IPATブラウザの要求コード
	private static final int SHOW_IPAT_BROWSER = 2;

	// Context
	private Context context;
	// アプリケーション
	private GalveVexApplication appBean = null;

	/**
	 * Accepts either the application itself or any context whose application context is a
	 * GalveVexApplication; anything else fails on the cast.
	 */
	public IpatUtil( final Context context ) {
		this.context = context;
		if( context instanceof GalveVexApplication ) {
			appBean = (GalveVexApplication)context;
		} else {
			appBean = (GalveVexApplication)context.getApplicationContext();
		}
	}

	/**
	 * IPAT設定が存在しない場合は設定ダイアログを表示する
	 * @return 設定済みの場合true
	 */
	public boolean checkIpatInfo() {
		// 動作モード"1"では暗証番号なしで設定済みとする
		final boolean registed = "1".equals(appBean.getWorkingMode())
				? AuthUtil.isIpatRegistedForGoole(context) : AuthUtil.isIpatRegisted(context);
		// When credentials are missing, a setup dialog is shown and the method returns false at
		// once.
		if( !registed ) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("情報を設定してください");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// The dialog cannot be dismissed by back or an outside touch, only by its buttons.
			builder.setCancelable(false);
			builder.setMessage("ネット投票を利用するには、加入者番号・P-ARS番号・暗証番号を設定してください。");
			builder.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
				@Override
				public void onClick( final DialogInterface dialog, final int which ) {
					final Intent intent = new Intent(context, IpatSettingActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					// The origin extra tells IpatSettingActivity that it was opened from the
					// betting flow.
					intent.putExtra(IpatSettingActivity.INTENT_EXTRA_ORIGIN, IpatSettingActivity.INTENT_EXTRA_ORIGIN_BETTING);
					context.startActivity(intent);
				}
			});
			builder.setNegativeButton("キャンセル", null);
			builder.create().show();
			// Returns without waiting for the user's choice, so the caller stops and the user must
			// start again after setting up.
			return false;
		}
		return true;
	}

	/**
	 * IPATへのログイン.
	 * 注意画面（表示しない設定の場合は即時同意）の後にIPATブラウザを開く.
	 * @param win5 WIN5画面を開く場合true
	 */
	public void ipatLoginOperation( final boolean win5 ) {
		// Stops here while credentials are missing; the setup dialog is already showing.
		if( !checkIpatInfo() ) return;

		// context must be an Activity here.
		final FragmentManager manager = ((Activity) context).getFragmentManager();
		// Reusing the fragment found by tag keeps one instance per activity across repeated taps.
		NoticeFragment fragment = (NoticeFragment) manager.findFragmentByTag(NOTICE_FRAGMENT_TAG);
		if( fragment == null ) {
			fragment = new NoticeFragment();
			// commitNow attaches the fragment synchronously, because startActivityForResult on a
			// fragment that is not yet attached throws IllegalStateException.
			manager.beginTransaction().add(fragment, NOTICE_FRAGMENT_TAG).commitNow();
		}
		// Set on every call, so a reused fragment takes the latest choice.
		fragment.win5 = win5;
		// Started from the fragment, so the result goes to NoticeFragment.onActivityResult rather
		// than to the activity.
		fragment.startActivityForResult(new Intent(context, IpatNoticeActivity.class), SHOW_IPAT_NOTICE);
	}

	/**
	 * IPATブラウザを開くIntentを作成する. 認証画面に加入者番号・P-ARS番号・暗証番号（設定済みの場合）をPOSTする.
	 * @param win5 WIN5画面を開く場合true
	 * @return Intent
	 */
	Intent createBrowserIntent( final boolean win5 ) {
		// アプリに保持されたパスワードが空の場合は保存済みのパスワードを使う
		String password = appBean.getIpatPassword();
		// A blank in-memory password falls back to the stored one; if both are missing, the
		// password part is empty.
		if( ValidateUtil.isNullOrEmptyWithTrim(password) ) {
			password = PreferencesUtil.getIpatPassword(context);
		}
		final StringBuilder param = new StringBuilder();
		// uu is the subscriber id, P-ARS number and password joined with no separator, followed by
		// fixed parameters; the whole string goes to IpatBrowserActivity as INTENT_PARAM.
		param.append("uu=").append(PreferencesUtil.getSubscriberId(context))
				.append(PreferencesUtil.getPArs(context)).append(password == null ? "" : password);
		param.append("&ulf=1&g=780");

		final Intent intent = new Intent(context, IpatBrowserActivity.class);
		// win5 chooses between the two URLs held by the application.
		intent.putExtra(IpatBrowserActivity.INTENT_URL, win5 ? appBean.getIpatWin5Url() : appBean.getIpatAuthUrl());
		intent.putExtra(IpatBrowserActivity.INTENT_PARAM, param.toString());
		intent.putExtra(IpatBrowserActivity.INTENT_IS_RETURN, false);
		return intent;
	}

	/**
	 * 注意画面の結果を受け取り、同意された場合にIPATブラウザを開くフラグメント（画面なし）.
	 */
	public static class NoticeFragment extends Fragment {

		// WIN5画面を開くか
		boolean win5;

		// 状態保存のキー
		private static final String STATE_WIN5 = "win5";

		@Override
		public void onCreate( final Bundle savedInstanceState ) {
			super.onCreate(savedInstanceState);
			if( savedInstanceState != null ) {
				// Restores win5 after recreation, since the notice screen can outlive the activity
				// instance that added this fragment.
				win5 = savedInstanceState.getBoolean(STATE_WIN5);
			}
		}

		@Override
		public void onSaveInstanceState( final Bundle outState ) {
			super.onSaveInstanceState(outState);
			outState.putBoolean(STATE_WIN5, win5);
		}

		@Override
		public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
			// Ignores a cancelled notice and the browser's own result (SHOW_IPAT_BROWSER), so only
			// agreement opens the browser.
			if( requestCode != SHOW_IPAT_NOTICE || resultCode != Activity.RESULT_OK ) {
				return;
			}
			final Activity activity = getActivity();
			// A new IpatUtil is built from the current activity, because the fragment keeps no
			// reference to the original one.
			startActivityForResult(new IpatUtil(activity).createBrowserIntent(win5), SHOW_IPAT_BROWSER);
			final String button;
			// win5 takes precedence over the DialogBrowserActivity check when choosing the
			// reported button id.
			if( win5 ) {
				button = SiteResearchUtil.RESEARCH_IPAT_WIN5;
			} else if( activity instanceof DialogBrowserActivity ) {
				button = SiteResearchUtil.RESEARCH_IPAT_LOGIN_SHORTCUT;
			} else {
				button = SiteResearchUtil.RESEARCH_IPAT_LOGIN;
			}
			SiteResearchUtil.send(activity, button, null);
		}
	}
}
