/*
 * Variant that adds no checks beyond AddPurchase.validate, and whose addBundle does nothing, so
 * nothing is saved.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.js.AddPurchase;

/**
 * 出馬表
 */
public class AddPurchase0 extends AddPurchase {

    @Override
    public boolean validate() {
        boolean ret = super.validate();
        if (!ret) {
            return false; 
        }
        return true;
    }

    @Override
    public void addBundle(Context context) {
    }

}
