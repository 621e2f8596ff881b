/*
 * Broadcast receiver that, on each delivery, starts networkRunnable on a new thread and then
 * caches the application object. The first delivery to an instance only caches it. Each later
 * delivery refreshes the user agent and then either requests an SUID through DocomoUtil with the
 * handler or sends message 0 to the handler directly.
 */
package jp.galvevex.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.fragment.app.BackgroundRunnable;

import handler.MessageCallback;

import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.DocomoUtil;

/** ネットワーク切り替わり検知用 */
public class NetworkChangeReceiver extends BroadcastReceiver {

  /** application */
  public GalveVexApplication jraApp = null;

  /** 通信形態 */
  public int connectionType = 0;

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    new Thread (networkRunnable).start();

    /** 起動直後の実行飛ばし対策 */
    boolean isFirstReceiver = false;
    // jraApp is null only before this instance's first delivery, so only that call returns early,
    // after caching.
    if (jraApp == null) {
      isFirstReceiver = true;
    }

    if (context instanceof GalveVexApplication) {
      this.jraApp = (GalveVexApplication) context;
    } else {
      this.jraApp = (GalveVexApplication) context.getApplicationContext();
    }

    if (isFirstReceiver) {
      return;
    }

    jraApp.setUserAgent();

    // Both branches feed the same handler: one through getSuid, the other with an empty message 0.
    if (DocomoUtil.isDocomoAndMobileNetwork(jraApp)) {
      // suid取得
      DocomoUtil.getSuid(handler, jraApp);
    } else {
      handler.sendEmptyMessage(0);
    }

  }

  /**
   * handler and networkRunnable are created once per receiver with a reference to it; each
   * onReceive starts a new Thread on the same runnable object.
   */
  public final MessageCallback handler = new MessageCallback (this);

  public final BackgroundRunnable networkRunnable = new BackgroundRunnable (5, this);
}
