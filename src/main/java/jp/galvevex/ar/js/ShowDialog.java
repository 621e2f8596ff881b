/*
 * Shows a modal alert built from the page's JSON: an optional title, an optional message and up to
 * three buttons. Each button's listener calls the page function returnDialog with 1, 2 or 3
 * through the active web view, so the choice reaches the page later, not through perform's return
 * value. getJsonValue must run before validate and perform.
 */
package jp.galvevex.ar.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.BrowserActivity.BrowserWebView;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ダイアログ表示クラス
 *
 */
public class ShowDialog extends JavaScript {

    /**
     * A field stays null when its key is absent. A JSON null comes back from getString as the text
     * "null", and later checks treat that text the same as absent.
     */
    private String title    = null;
    private String msg      = null;
    private String button1  = null;
    private String button2  = null;
    private String button3  = null;
    
    
    // javascript連携
    protected int result = 0;
    
    public ShowDialog(){}

    @Override
    public void getJsonValue(String json) {
        
        // Keys are read in order, and a missing key throws and is swallowed here. The fields read
        // earlier keep their values and the rest stay null. For example, if button2 is missing,
        // title, msg and button1 are set while button2 and button3 stay null.
        try {
            JSONObject jsonObj = new JSONObject(json);
            // title
            title = jsonObj.getString("title");
            // msg
            msg = jsonObj.getString("msg");
            // button1
            button1 = jsonObj.getString("button1");
            // button2
            button2 = jsonObj.getString("button2");
            // button3
            button3 = jsonObj.getString("button3");
        } catch (JSONException e) {
        }
    }
    
    @Override
    public Integer perform(Context context, String json) {
        
        final Context con = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        // Requires the context to be a BrowserActivity, or the cast throws. The view is captured
        // here so the button listeners can call back into the page after perform returns.
        final BrowserWebView webView = 
        	((GalveVexApplication)(((BrowserActivity)con).getApplication())).getActiveView();
        
        if (title != null && !"null".equals(title)) {
            builder.setTitle(title);
        }
        
        if (msg != null && !"null".equals(msg)) {
            builder.setMessage(StringUtil.editDialogMessageForOver9(msg));
        }
        
        // The positive, neutral and negative slots carry the codes 1, 2 and 3 back to
        // returnDialog.
        if (button1 != null && !"null".equals(button1)) {
            builder.setPositiveButton(button1, new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("javascript:returnDialog(1)");
                }
            });
        }
        
        if (button2 != null && !"null".equals(button2)) {
            builder.setNeutralButton(button2, new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("javascript:returnDialog(2)");
                }
            });
        }
        
        if (button3 != null && !"null".equals(button3)) {
            builder.setNegativeButton(button3, new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("javascript:returnDialog(3)");
                }
            });
        }
        
        // ダイアログを表示する
        AlertDialog alertDialog = builder.setIcon(R.drawable.icon)
                                         .setCancelable(false)
                                         .create();
        
        // show does not wait for a button press.
        alertDialog.show();

        // result is not assigned anywhere in this class, so the value returned does not reflect
        // which button is pressed.
        return result;
    }
    
    /**
     * バリデーションチェック
     */
    @Override
    public boolean validate() {
    	// 閉じる手段のないダイアログは表示しない
    	return (button1 != null && !"null".equals(button1))
    	        || (button2 != null && !"null".equals(button2))
    	        || (button3 != null && !"null".equals(button3));
        
    }
}
