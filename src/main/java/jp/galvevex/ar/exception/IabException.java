/*
 * Wraps a billing IabResult as a checked exception whose message is taken from that result. Each
 * constructor ends in the (IabResult, Exception) one.
 */
package jp.galvevex.ar.exception;

import jp.galvevex.ar.util.IabResult;

public class IabException extends Exception {
    /**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;

	IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * r must not be null, because its message is read before the field is set.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, Exception cause) {
        this(new IabResult(response), cause);
    }

    /** Returns the IabResult (typically, the error result) of the failed billing operation. */
    public IabResult getResult() { return mResult; }
}
