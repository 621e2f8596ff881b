/*
 * Records one bundled purchase for shikibetsu "8" and houshiki "A", with the two horses jiku1 and
 * jiku2 plus aite. validate() checks count, both jiku fields and aite. addBundle() saves them as
 * mark1 to mark3 of a PurchaseDto under the parent history id.
 */
package jp.galvevex.ar.js.purchase;

import android.content.Context;

import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.util.ValidateUtil;

public class AddPurchaseA extends AddPurchase {

    @Override
    public void addBundle(Context context) {
        // 親情報取得
        Long parent = getParentId(context);
        // 一旦馬券をクリアする
        clearPurchase();
        // The purchase was cleared just above, so a null parent returns with nothing saved and no
        // message.
        if (parent == null) {
            return;
        }
        PurchaseDao dao = new PurchaseDao(context);
        PurchaseDto dto = this.purchaseBean.getBundleDto(context);
        dto.purchaseHistoryId = parent;
        // Unlike AddPurchase6, the jiku pair is used whatever shikibetsu is; validate only lets
        // "8" through.
        dto.mark1 = this.purchaseBean.jiku1;
        dto.mark2 = this.purchaseBean.jiku2;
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
        if (!"A".equals(purchaseBean.houshiki)) {
            return false;
        }
        // A blank count is rejected first, so isCount only sees non-blank text.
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
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.jiku2) ||
                !ValidateUtil.isUma(purchaseBean.jiku2)){
            return false;
        }
        if(ValidateUtil.isNullOrEmptyWithTrim(purchaseBean.aite)){
            return false;
        }
        if(!ValidateUtil.isUmaWakuKumi(purchaseBean.shikibetsu, purchaseBean.aite)){
            return false;
        }
        return true;
    }

}
