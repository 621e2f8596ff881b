/*
 * Variant for houshiki 1 that validates a purchase of up to three forms and saves it under the
 * parent purchase history. validate accepts shikibetsu 1 to 8, requires count and form1, and
 * checks form2 and form3 with isUmaWakuKumi. addBundle reads the parent id, calls clearPurchase,
 * and then saves one PurchaseDto whose mark fields copy the forms.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import java.util.Arrays;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 基本
 */
public class AddPurchase1 extends AddPurchase {

    @Override
    public boolean validate() {
        boolean ret = super.validate();
        if (!ret) {
            return false; 
        }
        if (!"1".equals(purchaseBean.shikibetsu) && !"2".equals(purchaseBean.shikibetsu) &&
        		!"3".equals(purchaseBean.shikibetsu) && !"4".equals(purchaseBean.shikibetsu) &&
        		!"5".equals(purchaseBean.shikibetsu) && !"6".equals(purchaseBean.shikibetsu) &&
        		!"7".equals(purchaseBean.shikibetsu) && !"8".equals(purchaseBean.shikibetsu)) {
        	return false; 
        }
        if (!"1".equals(purchaseBean.houshiki)) {
            return false; 
        }
        // Betカウント
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)
        		|| !ValidateUtil.isCount(purchaseBean.count)) {
            return false; 
        }
        // 形1
        if (ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.form1)
        		|| !ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.form1)) {
            return false; 
        }
        // 形2
        if (!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.form2)) {
            return false; 
        }
        // 形3
        if (!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.form3)) {
            return false; 
        }
        return true;
    }

    @Override
    public void addBundle(Context context) {
        Long rootId = getParentId(context);
        // clearPurchase runs even when rootId is null; in that case nothing is saved and no
        // message is shown.
        clearPurchase();
        if (rootId != null) {
            PurchaseDao purchaseDao = new PurchaseDao(context);
            PurchaseDto purchaseDto = purchaseBean.getBundleDto(context);
            purchaseDto.purchaseHistoryId = rootId;
            purchaseDto.mark1 = purchaseBean.form1;
            purchaseDto.mark2 = purchaseBean.form2;
            purchaseDto.mark3 = purchaseBean.form3;
            // 識別3の場合は、形1と形2に共通する値を形3とする
            if ("3".equals(purchaseDto.shikibetsu)) {
            	String[] a1 = null;
            	String[] a2 = null;
            	a1 = purchaseDto.mark1.split(",");
            	a2 = purchaseDto.mark2.split(",");
            	StringBuffer sb = new StringBuffer();
            	// Keeps each mark1 value that also appears in mark2, in mark1's order. For
            	// example, mark1 "1,2,3" and mark2 "3,2" build "2,3,". Values match only as exact
            	// strings, so "2" and " 2" differ.
            	for (String n : a1) {
            		// Looks for the value anywhere in mark2, in whatever order the values are
            		// listed.
            		if (Arrays.asList(a2).contains(n)) {
            			sb.append(n);
            			sb.append(",");
            		}
            	}
            	if (sb.length() > 0) {
            		// Cuts the trailing comma, giving "2,3". If there are no common values, mark3
            		// keeps form3.
            		purchaseDto.mark3 = sb.substring(0, sb.length() - 1);
            	}
            }
            purchaseDao.save(purchaseDto);
            showMessage(context);
        }
    }

}
