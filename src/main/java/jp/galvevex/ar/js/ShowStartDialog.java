/*
 * Decides what to load when the app starts. If AuthUtil accepts the top page URL, it loads that
 * page and returns. Otherwise it shows a three-row list dialog: settings for users with an ID, the
 * registration URL for users without one, and the top page for trying the app first. Clicking any
 * row closes the dialog.
 */
package jp.galvevex.ar.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.AuthUtil;

/**
 * 起動選択ダイアログ
 */
public class ShowStartDialog extends JavaScript {
	
	/**
	 * Kept in a field so the click listener, created before the dialog exists, can dismiss it. It
	 * is assigned before show, so it is set before any click can arrive.
	 */
	private AlertDialog alertDialogBuilder;
	
    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {
        
		final BrowserActivity activity = (BrowserActivity)context;
		final GalveVexApplication appBean = (GalveVexApplication)(activity.getApplication());
		
		//認証済の場合は、そのままトップページを読み込み
 	 	if(AuthUtil.isAuth(appBean.getTopPageUrl())) {
    		loadUrlOnUiThread(appBean.getTopPageUrl());
 	 		// The dialog is not built at all on this path.
 	 		return null;
    	}
		
        // ダイアログメニュー表示
        ArrayList<HashMap<String, String>> launchDefineList = new ArrayList<HashMap<String, String>>();
        // Each row is a separate map whose "title" and "comment" fill text1 and text2 of
        // simple_list_item_2.
        HashMap<String, String> itemMap = new HashMap<String, String>();
        
        // JRA-VAN ID 設定ボタン
   		itemMap.put("title", "JRA-VAN ID 設定");
		itemMap.put("comment", "JRA-VAN ID をお持ちの方はこちら");
	    launchDefineList.add(itemMap);

		itemMap = new HashMap<String, String>();
		// JRA-VAN ID 取得ボタン
	    itemMap.put("title", "JRA-VAN ID 取得");
	    itemMap.put("comment", "JRA-VAN ID をお持ちでない方はこちら");	    	
    	launchDefineList.add(itemMap);
        
    	// 後で JRA-VAN IDを取得ボタン
		itemMap = new HashMap<String, String>();
		itemMap.put("title", "後で JRA-VAN ID を取得");
		itemMap.put("comment", "「まずは使ってみたい」方はこちら");
		launchDefineList.add(itemMap);
                    	
        	
		final SimpleAdapter adapter = new SimpleAdapter(context, launchDefineList, android.R.layout.simple_list_item_2,
        		new String[]{"title", "comment"},
        		new int[]{android.R.id.text1, android.R.id.text2});

		ListView listView = new ListView(context);
        listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				
                // pos is the row index, so the order of the adds above fixes the mapping: 0 opens
                // settings, 1 loads the registration URL, and 2 or any other value loads the top
                // page.
                switch(pos) {
                case 0: // 設定ボタン
                    Intent settingIntent = new Intent(activity, SettingActivity.class);
                    settingIntent.setData(Uri.parse("1"));
                    settingIntent.setAction(Intent.ACTION_VIEW);
                    settingIntent.putExtra("reload", false);
                    
                    activity.startActivityForResult(settingIntent,0);
                    break;
                case 1: // JRA_VANIDを取得
                	loadUrlOnUiThread(appBean.getRegistUrl());
	                break;
                case 2: // トップページを読み込み
                default:
                	loadUrlOnUiThread(appBean.getTopPageUrl());
	                break;
                }
				
				// The dialog is dismissed whichever row was chosen, and it is not reused; each
				// perform call builds a new one.
				alertDialogBuilder.dismiss();
				alertDialogBuilder = null;
			}
		});
		
		// Cancelable is left at its default of true, so Back can close the dialog without running
		// any choice.
		alertDialogBuilder = new AlertDialog.Builder(context)
			.setTitle("起動選択")
			.setIcon(R.drawable.icon)
			.setView(listView)
			.create();

    	alertDialogBuilder.show();
    	
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
