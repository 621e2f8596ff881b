/*
 * Checked exception that carries a short text meant for a user toast, kept separately from the
 * usual message and cause.
 */
package jp.galvevex.ar.exception;

public class GalveVexJavaScriptException extends Exception {

	/**
	 * JavaScript実行時例外.
	 */
	private String toastMessage;
	
	public GalveVexJavaScriptException(String toastMessage, String message, Throwable throwable) {
		super(message, throwable);
		this.toastMessage = toastMessage;
	}
	
	public String getToastMessage() {
		return this.toastMessage;
	}
}
