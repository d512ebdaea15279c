/*
 * Declares per-SKU sales recording and sales totals, which come back as long values. The totals
 * are scoped by merchantId as well as productId, while getProductSalesByProductId takes the
 * productId alone.
 */
package net.taltevan.isone.modules.product;

import net.taltevan.isone.modules.product.bean.ProductSales;
import net.taltevan.isone.modules.product.bean.SkuSales;

public interface IProductSalesService {

    /**
     * Takes a whole SkuSales bean rather than separate id and amount arguments.
     */
    public void addProductSalesInfo(SkuSales skuSales) throws Exception;

    // 获取商品的某一个 sku 总销量
    public long getSkuTotalSalesAmount(String merchantId, String productId, String skuId) throws Exception;

    // 获取商品所有 sku 总销量
    public long getProductTotalSalesAmount(String merchantId, String productId) throws Exception;

    public ProductSales getProductSalesByProductId(String productId) throws Exception;
    
    // 获取商家的商品总销量
    public long getMerProductTotalSalesAmount(String merchantId,String productId) throws Exception;

}
