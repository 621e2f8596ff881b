/*
 * Variant for houshiki 3 that validates and saves a purchase with one axis. The field that holds
 * the axis depends on shikibetsu: jiku1 for 3, 4, 5 and 7, and tyaku1 for 6 and 8. addBundle
 * stores that axis in mark1 and aite in mark3, and leaves mark2 as getBundleDto set it.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * ながし
 */
public class AddPurchase3 extends AddPurchase {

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
        if (!"3".equals(purchaseBean.houshiki)) {
            return false; 
        }
        // Betカウント
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)
        		|| !ValidateUtil.isCount(purchaseBean.count)) {
            return false; 
        }
        // Every shikibetsu that passes the check above falls into one of these two groups, so
        // exactly one axis field is always required. The axis is checked with isUma, while aite
        // goes through isUmaWakuKumi.
        if ("3".equals(purchaseBean.shikibetsu) || "4".equals(purchaseBean.shikibetsu) ||
        		"5".equals(purchaseBean.shikibetsu) || "7".equals(purchaseBean.shikibetsu)) {
        	// 識別3,4,5,7の場合は軸1が必須
        	if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.jiku1)
        			|| !ValidateUtil.isUma(purchaseBean.jiku1)) {
        		return false;
        	}
        } else if ("6".equals(purchaseBean.shikibetsu) || "8".equals(purchaseBean.shikibetsu)) {
        	// 識別6,8の場合は頂1が必須
        	if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku1)
        			|| !ValidateUtil.isUma(purchaseBean.tyaku1)) {
        	    return false; 
        	}
        }
        // 相手
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)
        		|| !ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)) {
            return false; 
        }
        return true;
    }

    @Override
    public void addBundle(Context context) {
        // clearPurchase runs even when getParentId returns null; in that case nothing is saved and
        // no message is shown.
        Long rootId = getParentId(context);
        clearPurchase();
        if (rootId != null) {
            PurchaseDao purchaseDao = new PurchaseDao(context);
            PurchaseDto purchaseDto = purchaseBean.getBundleDto(context);
            purchaseDto.purchaseHistoryId = rootId;
            // For shikibetsu 3 to 8, exactly one of the two branches below sets mark1. Any other
            // value leaves mark1 as getBundleDto set it.
            if ("3".equals(purchaseBean.shikibetsu) || "4".equals(purchaseBean.shikibetsu) ||
            		"5".equals(purchaseBean.shikibetsu) || "7".equals(purchaseBean.shikibetsu)) {
	            purchaseDto.mark1 = purchaseBean.jiku1;
            }
            if ("6".equals(purchaseBean.shikibetsu) || "8".equals(purchaseBean.shikibetsu)) {
	            purchaseDto.mark1 = purchaseBean.tyaku1;
            }
            purchaseDto.mark3 = purchaseBean.aite;
            purchaseDao.save(purchaseDto);
            showMessage(context);
        }
    }

}
