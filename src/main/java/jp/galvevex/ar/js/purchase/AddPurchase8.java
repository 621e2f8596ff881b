/*
 * Records one bundled purchase for shikibetsu "8" and houshiki "8". validate() checks count,
 * tyaku2, tyaku3 and aite. addBundle() writes tyaku2, tyaku3 and aite into mark1 to mark3 of a
 * PurchaseDto saved under the parent purchase history id.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

public class AddPurchase8 extends AddPurchase {

    @Override
    public void addBundle(Context context) {
        // 親情報取得
        Long parent = getParentId(context);
        // 一旦馬券をクリアする
        clearPurchase();
        // This return comes after clearPurchase, so the purchase stays cleared while no record is
        // saved.
        if (parent == null) {
            return;
        }
        PurchaseDao dao = new PurchaseDao(context);
        PurchaseDto dto = this.purchaseBean.getBundleDto(context);
        dto.purchaseHistoryId = parent;
        // The marks shift by one compared with AddPurchase7: tyaku2 fills mark1 and tyaku3 fills
        // mark2, matching the fields validate requires.
        dto.mark1 = this.purchaseBean.tyaku2;
        dto.mark2 = this.purchaseBean.tyaku3;
        dto.mark3 = this.purchaseBean.aite;
        dao.save(dto);
        showMessage(context);
    }

    /* (非 Javadoc)
     * @see jp.galvevex.ar.js.AddPurchase#validate()
     */
    @Override
    public boolean validate() {
        if(!super.validate()){
            return false;
        }
        if(!"8".equals(purchaseBean.shikibetsu)){
            return false;
        }
        if (!"8".equals(purchaseBean.houshiki)) {
            return false;
        }
        // A blank count fails here before isCount sees it.
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)){
            return false;
        }
        if(!ValidateUtil.isCount(purchaseBean.count)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku2) ||
                !ValidateUtil.isUma(purchaseBean.tyaku2)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku3) ||
                !ValidateUtil.isUma(purchaseBean.tyaku3)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)){
            return false;
        }
        // aite is judged together with shikibetsu, which is fixed to "8" above.
        if(!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)){
            return false;
        }
        return true;
    }

}
