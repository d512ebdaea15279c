/*
 * Keeps a product's membership in column c_10000 and in the virtual column lists c_9900, c_9902,
 * c_9955 and c_9956 in step with its lifecycle, acting only through the static
 * IsoneModulesEngine.productService. Each method reads the product id, column id and merchant id
 * from the product JSON. The certify type comes from ProductUtil by merchant and column, and the
 * certify state comes from the product. Adding places the product in c_10000 for both
 * head_merchant and its own merchant and, depending on the certify type, in virtual columns.
 * Update and certify move it between virtual columns by type and state, and delete removes it from
 * all of them plus the merchant's custom columns.
 */
package net.taltevan.isone.modules.product.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.IProductListDispatch;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.json.JSONObject;

public class NormalProductListDispatch implements IProductListDispatch {

    public void doDispatchListForAdd(JSONObject jProduct) throws Exception {
        String productId = ProductValueUtil.getProductId(jProduct);
        String oriColumnId = ProductValueUtil.getColumnId(jProduct);
        String oriMerchantId = ProductValueUtil.getMerchantId(jProduct);
        String certifyType = ProductUtil.getCertifyType(oriMerchantId, oriColumnId);
        // Every new product is listed under c_10000 for head_merchant and for its own merchant,
        // whatever its certify type; types other than "1" and "2" add no virtual column entry.
        IsoneModulesEngine.productService.add2List(productId, "c_10000", "head_merchant");
        IsoneModulesEngine.productService.add2List(productId, "c_10000", oriMerchantId);
        if (certifyType.equals("0")) {
            // 0: 商品不需要认证;
        } else if (certifyType.equals("1")) {
            // 1: 商品只需要 系统认证;
            if (!oriMerchantId.equals("head_merchant")) {
                // With type "1", a product whose merchant is head_merchant gets no virtual column
                // entry; any other merchant's product goes into c_9902 under head_merchant only.
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9902", "head_merchant");
            }
        } else if (certifyType.equals("2")) {
            // 2: 商品需要系统和供应商认证;
            if (!oriMerchantId.equals("head_merchant")) {
                // Type "2" adds the same head_merchant entry plus c_9956 under the product's own
                // merchant, again skipped when the merchant is head_merchant.
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9902", "head_merchant");
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9956", oriMerchantId);
            }
        }
    }

    public void doDispatchListForUpdate(JSONObject jProduct) throws Exception {
        String productId = ProductValueUtil.getProductId(jProduct);
        String oriColumnId = ProductValueUtil.getColumnId(jProduct);
        String oriMerchantId = ProductValueUtil.getMerchantId(jProduct);
        String state = ProductValueUtil.getCertifyState(jProduct);
        String certifyType = ProductUtil.getCertifyType(oriMerchantId, oriColumnId);
        // Updates re-dispatch only while the certify state is "0"; any other state leaves every
        // list unchanged.
        if (!state.equals("0")) {
            return;
        }
        if (certifyType.equals("0")) {
            // 0: 商品不需要认证;
        } else if (certifyType.equals("1")) {
            // 1: 商品只需要 系统认证;
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
            // There is no head_merchant exception here: for type "1" the product leaves c_9955,
            // joins c_9900 under head_merchant and leaves c_9956 under its merchant.
            IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9900", "head_merchant");
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9956", oriMerchantId);
        } else if (certifyType.equals("2")) {
            // 2: 商品需要系统和供应商认证;
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
            // Type "2" differs from type "1" only in adding, rather than removing, the c_9956
            // entry for the product's merchant.
            IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9900", "head_merchant");
            IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9956", oriMerchantId);
        }
    }

    public void doDispatchListForCertify(JSONObject jProduct) throws Exception {
        String productId = ProductValueUtil.getProductId(jProduct);
        String oriColumnId = ProductValueUtil.getColumnId(jProduct);
        String oriMerchantId = ProductValueUtil.getMerchantId(jProduct);
        String state = ProductUtil.getCertifyState(jProduct);
        // Only the states "1", "2", "-1" and "0" are handled; any other value falls through every
        // branch and changes nothing.
        String certifyType = ProductUtil.getCertifyType(oriMerchantId, oriColumnId);
        //认证通过
        if (state.equals("1")) {
            // State "1" clears the product from all four virtual columns, whatever its certify
            // type.
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9900", "head_merchant");
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9902", "head_merchant");
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9956", oriMerchantId);
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
        }

        //未提交认证
        else if (state.equals("2")) {
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9900", "head_merchant");
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9902", "head_merchant");
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9956", oriMerchantId);
            // State "2" clears c_9900, c_9902 and c_9956 and leaves the product only in c_9955
            // under its merchant.
            IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9955", oriMerchantId);
        } else if (state.equals("-1")) {
            //认证未通过
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
            // For state "-1" with type "1", for example, the product leaves c_9955 and goes into
            // c_9902 under head_merchant and c_9956 under its merchant; with type "0" it only
            // leaves c_9955.
            if (!certifyType.equals("0")) {
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9902", "head_merchant");
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9956", oriMerchantId);
            }
        } else if (state.equals("0")) {
            //待认证
            IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
            if (!certifyType.equals("0")) {
                // State "0" follows "-1" but uses c_9900 instead of c_9902 for the head_merchant
                // entry.
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9900", "head_merchant");
                IsoneModulesEngine.productService.add2VirtualColumnList(productId, "c_9956", oriMerchantId);
            }
        }
    }

    public void doRemoveFromAllListForDelete(JSONObject jProduct) throws Exception {
        String productId = ProductValueUtil.getProductId(jProduct);
        ProductValueUtil.getColumnId(jProduct);
        String oriMerchantId = ProductValueUtil.getMerchantId(jProduct);
        // Removal covers every list the other methods can add to, regardless of certify type or
        // state, and ends with the merchant's custom column lists.
        IsoneModulesEngine.productService.deleteFromList(productId, "c_10000", "head_merchant");
        IsoneModulesEngine.productService.deleteFromList(productId, "c_10000", oriMerchantId);
        IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9900", "head_merchant");
        IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9902", "head_merchant");
        IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9955", oriMerchantId);
        IsoneModulesEngine.productService.deleteFromVirtualColumnList(productId, "c_9956", oriMerchantId);
        IsoneModulesEngine.productService.deleteAllCustomColumnList(productId, oriMerchantId);
    }

}
