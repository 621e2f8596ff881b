/*
 * Variant for houshiki 5, accepted only with shikibetsu 8, that requires count, tyaku3 and aite.
 * addBundle saves a row under the parent purchase history with tyaku3 in mark1 and aite in mark3,
 * then shows the message. Without a parent id, only clearPurchase runs.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 軸3頭ながし
 */
public class AddPurchase5 extends AddPurchase {

    @Override
    public boolean validate() {
        boolean ret = super.validate();
        if (!ret) {
            return false; 
        }
        if (!"8".equals(purchaseBean.shikibetsu)) {
        	return false; 
        }
        if (!"5".equals(purchaseBean.houshiki)) {
            return false; 
        }
        // Betカウント
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)
        		|| !ValidateUtil.isCount(purchaseBean.count)) {
            return false; 
        }
        // 頂3
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku3)) {
        	return false;
        }
        if (!ValidateUtil.isUma(purchaseBean.tyaku3)) {
        	return false;
        }
        // 相手(必須)
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)) {
        	return false;
        }
        // 相手
        if (!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)) {
            return false; 
        }
        return true;
    }

    @Override
    public void addBundle(Context context) {
        Long rootId = getParentId(context);
        clearPurchase();
        if (rootId != null) {
            PurchaseDao purchaseDao = new PurchaseDao(context);
            PurchaseDto purchaseDto = purchaseBean.getBundleDto(context);
            purchaseDto.purchaseHistoryId = rootId;
            // tyaku3 takes mark1, the slot that tyaku2 uses in AddPurchase4. mark2 keeps whatever
            // getBundleDto set.
            purchaseDto.mark1 = purchaseBean.tyaku3;
            purchaseDto.mark3 = purchaseBean.aite;
            purchaseDao.save(purchaseDto);
            showMessage(context);
        }
    }

}
