/*
 * Variant for houshiki 2 that validates a box purchase and saves it, with extra douwaku handling
 * when shikibetsu is 3. The douwaku entries are subtracted from the saved row's childCount. They
 * are then re-added as pair selections through addSelect, which replaces the usual showMessage
 * step.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * ボックス
 */
public class AddPurchase2 extends AddPurchase {

    @Override
    public boolean validate() {
        boolean ret = super.validate();
        if (!ret) {
            return false; 
        }
        if (!"3".equals(purchaseBean.shikibetsu) && !"4".equals(purchaseBean.shikibetsu) &&
        		!"5".equals(purchaseBean.shikibetsu) && !"6".equals(purchaseBean.shikibetsu) &&
        		!"7".equals(purchaseBean.shikibetsu) && !"8".equals(purchaseBean.shikibetsu)) {
        	return false; 
        }
        if (!"2".equals(purchaseBean.houshiki)) {
            return false; 
        }
        // Betカウント
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)
        		|| !ValidateUtil.isCount(purchaseBean.count)) {
            return false; 
        }
        // ボックス
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.box)
        		|| !ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.box)) {
            return false; 
        }
        // 同枠
        if ("3".equals(purchaseBean.shikibetsu)) {
        	// douwaku is optional. It is checked only when shikibetsu is 3 and the value is
        	// non-blank.
        	if (!ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.douwaku)
        			&& !ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.douwaku)) {
        		return false;
        	}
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
            purchaseDto.mark1 = purchaseBean.box;
            
            String[] mark2List = null;
            if ("3".equals(purchaseBean.shikibetsu) && !ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.douwaku)) {
            	mark2List = purchaseBean.douwaku.split(",");
            	// For example, douwaku "1,5" has two entries, so childCount drops by 2 before the
            	// row is saved.
            	purchaseDto.childCount -= mark2List.length;	// 点数を同枠登録分減らす
            }
            purchaseDao.save(purchaseDto);
            if (mark2List != null) {
            	// selectList is cleared and houshiki is set to 0 before the loop. Each douwaku
            	// value v is passed to addSelect as "v-v", so 5 becomes "5-5".
            	purchaseBean.selectList = null;
            	purchaseBean.houshiki = "0";
            	for (int i = 0; i < mark2List.length; i++) {
            		purchaseBean.addSelect(purchaseBean.shikibetsu, null, mark2List[i] + "-" + mark2List[i]);
            	}
    			// On this path addSelect stands in for showMessage, so the douwaku case ends by
    			// adding the pair selections.
    			addSelect(context);
            } else {
	            showMessage(context);
            }
        }
    }

}
