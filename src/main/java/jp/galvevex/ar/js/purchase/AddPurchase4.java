/*
 * Variant for houshiki 4, accepted only with shikibetsu 6 or 8, that requires count, tyaku2 and
 * aite. addBundle saves a row under the parent purchase history with tyaku2 in mark1 and aite in
 * mark3, then shows the message. Without a parent id, nothing is saved.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 軸2頭ながし
 */
public class AddPurchase4 extends AddPurchase {

    @Override
    public boolean validate() {
        boolean ret = super.validate();
        if (!ret) {
            return false; 
        }
        if (!"6".equals(purchaseBean.shikibetsu) && !"8".equals(purchaseBean.shikibetsu)) {
        	return false; 
        }
        if (!"4".equals(purchaseBean.houshiki)) {
            return false; 
        }
        // Betカウント
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)
        		|| !ValidateUtil.isCount(purchaseBean.count)) {
            return false; 
        }
        // 頂2
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku2)) {
        	return false;
        }
        if (!ValidateUtil.isUma(purchaseBean.tyaku2)) {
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
            // tyaku2 takes mark1, the slot that AddPurchase3 fills with jiku1 or tyaku1.
            purchaseDto.mark1 = purchaseBean.tyaku2;
            purchaseDto.mark3 = purchaseBean.aite;
            purchaseDao.save(purchaseDto);
            showMessage(context);
        }
    }

}
