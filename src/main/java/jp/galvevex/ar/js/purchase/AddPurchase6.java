/*
 * Records one bundled purchase for houshiki "6" when shikibetsu is "7" or "8". validate() rejects
 * the bean unless the base checks, count, the horse pair chosen by shikibetsu and aite all pass.
 * addBundle() copies those same bean fields into a PurchaseDto under the parent purchase history
 * id and saves it, without checking them again.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

public class AddPurchase6 extends AddPurchase {

    @Override
    public void addBundle(Context context) {
        // 親情報取得
        Long parent = getParentId(context);
        // 一旦馬券をクリアする
        clearPurchase();
        // clearPurchase has already run, so a missing parent leaves the purchase cleared and
        // nothing saved.
        if (parent == null) {
            return;
        }
        PurchaseDao dao = new PurchaseDao(context);
        PurchaseDto dto = this.purchaseBean.getBundleDto(context);
        dto.purchaseHistoryId = parent;

        // For shikibetsu "7" the marks come from jiku1 and jiku2, and for "8" they come from
        // tyaku1 and tyaku2. Any other value keeps whatever getBundleDto put in mark1 and mark2.
        if ("7".equals(this.purchaseBean.shikibetsu)) {
            dto.mark1 = this.purchaseBean.jiku1;
            dto.mark2 = this.purchaseBean.jiku2;
        }
        if ("8".equals(this.purchaseBean.shikibetsu)) {
            dto.mark1 = this.purchaseBean.tyaku1;
            dto.mark2 = this.purchaseBean.tyaku2;
        }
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
        if(!"7".equals(purchaseBean.shikibetsu) &&
           !"8".equals(purchaseBean.shikibetsu)){
            return false;
        }
        if (!"6".equals(purchaseBean.houshiki)) {
            return false;
        }
        // The blank check runs first, so isCount only ever sees a non-blank count.
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.count)){
            return false;
        }
        if(!ValidateUtil.isCount(purchaseBean.count)){
            return false;
        }
        // Only the pair that addBundle uses for this shikibetsu is required, so the jiku fields
        // are ignored for "8" and the tyaku fields for "7".
        if("7".equals(purchaseBean.shikibetsu)){
            if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.jiku1) ||
                    !ValidateUtil.isUma(purchaseBean.jiku1)){
                return false;
            }
            if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.jiku2) ||
                    !ValidateUtil.isUma(purchaseBean.jiku2)){
                return false;
            }
        }
        if("8".equals(purchaseBean.shikibetsu)){
            if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku1) ||
                    !ValidateUtil.isUma(purchaseBean.tyaku1)){
                return false;
            }
            if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.tyaku2) ||
                    !ValidateUtil.isUma(purchaseBean.tyaku2)){
                return false;
            }
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)){
            return false;
        }
        // aite is judged together with shikibetsu rather than on its own.
        if(!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)){
            return false;
        }
        return true;
    }

}
