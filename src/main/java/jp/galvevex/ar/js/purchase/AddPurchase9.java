/*
 * Records one bundled purchase for houshiki "9" when shikibetsu is "6" or "8", using the single
 * horse jiku1 plus aite. validate() checks count, jiku1 and aite. addBundle() saves jiku1 and aite
 * as mark1 and mark3 of a PurchaseDto under the parent history id.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

public class AddPurchase9 extends AddPurchase {

    @Override
    public void addBundle(Context context) {
        // 親情報取得
        Long parent = getParentId(context);
        // 一旦馬券をクリアする
        clearPurchase();
        // clearPurchase has run before this check, so a null parent returns with the purchase
        // cleared and nothing saved.
        if (parent == null) {
            return;
        }
        PurchaseDao dao = new PurchaseDao(context);
        PurchaseDto dto = this.purchaseBean.getBundleDto(context);
        dto.purchaseHistoryId = parent;
        
        // mark2 is not set, so it keeps the value getBundleDto gave it.
        dto.mark1 = this.purchaseBean.jiku1;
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
        if(!"6".equals(purchaseBean.shikibetsu) &&
           !"8".equals(purchaseBean.shikibetsu)){
            return false;
        }
        if (!"9".equals(purchaseBean.houshiki)) {
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)){
            return false;
        }
        if(!ValidateUtil.isCount(purchaseBean.count)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.jiku1) ||
                !ValidateUtil.isUma(purchaseBean.jiku1)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)){
            return false;
        }
        // aite is checked together with shikibetsu, which may be "6" or "8" here.
        if(!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)){
            return false;
        }
        return true;
    }

}
