/*
 * Obtains a Google account address for the page in two ways. perform checks the GET_ACCOUNTS
 * runtime permission and either opens the system account chooser limited to "com.google" accounts
 * (request code 7) or asks for the permission (request code 12). The outcome comes back through
 * the Activity's result and permission callbacks. getGoogleAccount instead reads the addresses
 * through DeviceRegistrarUtil. It passes a single address straight to the page function
 * setGmailAccount, lets the user pick from a list when there are several, or reports that none
 * exist.
 */
package jp.galvevex.ar.js;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.DeviceRegistrarUtil;

/**
 * 端末に登録されている gmail アドレスを取得する JavaScript。
 * 
 */
public class GetGmailAccount extends JavaScript {

    /** 画面操作用のダイアログ */
    private AlertDialog alertDialog;

    /**
     * アカウント選択画面を表示して Google アカウントの gmail アドレスを取得する
     */
    @SuppressLint("InlinedApi")
    private void getGoogleAccountForMailAddress(Activity activity){
        AccountManager am = AccountManager.get(activity);
        // true makes the chooser appear even when only one account matches; the null
        // allowed-accounts argument places no limit beyond the account type.
        Intent intent = am.newChooseAccountIntent(null,null,new String[]{"com.google"},true,null,null,null,null);
        activity.startActivityForResult(intent, 7);
    }


    /**
     * アカウント取得のパーミッション許可画面を表示
     * @param activity
     */
    private void requestAccountsPermission(Activity activity){
        activity.requestPermissions(new String [] {Manifest.permission.GET_ACCOUNTS},
                12);
    }

    /**
     * 端末に登録されている gmail アドレスを取得して、<br>
     * 1つならそのまま設定し、複数あれば選択ダイアログを表示する。<br>
     * 取得できなければ、その旨をダイアログで表示する。
     * 
     * @return なし
     */
    public Object getGoogleAccount(Context context, String data) {

        // The inherited activity field is assigned before any loadUrlOnUiThread call below.
        activity = ((BrowserActivity) context);
        String[] emailAddrs = DeviceRegistrarUtil.getGoogleAccounts(context);

        List<String> addrList = new ArrayList<String>(Arrays.asList(emailAddrs));

        if (addrList.size() == 1) {
            // With one address x, the page receives javascript:setGmailAccount("x") and no dialog
            // is shown.
            loadUrlOnUiThread("javascript:setGmailAccount(\"" + addrList.get(0) + "\")");
            return null;
        }

        if (addrList.size() > 1) {
            ListView mailAddrList = new ListView(context);
            mailAddrList.setAdapter(new ArrayAdapter<String>(context,  android.R.layout.simple_list_item_1,  addrList));
            mailAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's text is sent the same way, then the list dialog held in
                    // alertDialog is closed.
                    loadUrlOnUiThread("javascript:setGmailAccount(\"" + parent.getAdapter().getItem(position) + "\")");
                    alertDialog.dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Gmail アドレス選択");
            builder.setIcon(android.R.drawable.ic_dialog_info) ;
            // Cancel has no listener, so it only closes the dialog without calling the page.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setView(mailAddrList);
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            // Zero addresses lead here: an information dialog with only an OK button.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Gmail アドレス選択");
            builder.setMessage("Gmail アドレスが登録されていません。");
            builder.setIcon(android.R.drawable.ic_dialog_info) ;
            builder.setPositiveButton(android.R.string.ok, null);
            alertDialog = builder.create();
            alertDialog.show();
        }
        return null;
    }

    @Override
    public void getJsonValue(String jsonStr) {}

    @Override
    public Object perform(Context context, String data) {

        BrowserActivity activity = ((BrowserActivity) context);
        // The chooser opens only when the permission is already granted; otherwise the permission
        // request is shown and nothing else happens here.
        if(activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_GRANTED){
            getGoogleAccountForMailAddress(activity);
        }else{
            requestAccountsPermission(activity);
        }
        return null;
    }

    @Override
    public boolean validate() {
        // パラメータなしなので常にTRUE
        return true;
    }

    @Override
    public boolean isExclusion() {
        return true;
    }
}
