/*
 * Process-wide holder for app flags, currently the debuggable switch that LogUtil checks before
 * debug and info output.
 */
package jp.galvevex.ar.util;

/**
 * アプリケーション全体の状態を保持するUtil.
 */
public class ApplicationUtil {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final ApplicationUtil instance = new ApplicationUtil();

    /** デバッグ可能か. */
    private boolean debuggable = false;

    private ApplicationUtil() {
    }

    public static ApplicationUtil getInstance() {
        return instance;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Until this is called, debuggable stays false and debug and info logging are off.
     */
    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }
}
