/*
 * Keeps running sales totals in the pigeon store, with one record per product and one per
 * merchant. The product record, under "<productId>_sales_records", maps each purchase condition to
 * a list of per-SKU amounts. The merchant record, under "<merId>_sales_total_record", maps each
 * condition to one total amount. addProductSalesInfo is the only write path: while holding a lock
 * on the product key, it reads or creates the product record, adds the sale, saves it, and then
 * folds the same sale into the merchant record. The query methods re-read the stored records and
 * return 0 or null when any level is missing. setPigeon must be called before any method touches
 * the store.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.product.IProductSalesService;
import net.taltevan.isone.modules.product.bean.MerProductSales;
import net.taltevan.isone.modules.product.bean.ProductSales;
import net.taltevan.isone.modules.product.bean.SimpleSkuSales;
import net.taltevan.isone.modules.product.bean.SkuSales;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;

/**
 * 商品销售累计值统计
 * 实现方式为key-value方式.
 * 以商品ID为key, 值为ProductSales对象.
 */
public class NormalProductSalesService implements IProductSalesService
{
    /**
     * Engine used for every store read, write and lock. It stays null until setPigeon is called.
     */
    private IPigeonEngine pigeon;

    public IPigeonEngine getPigeon()
    {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon)
    {
        this.pigeon = pigeon;
    }

    /**
     * For example, productId "p1" gives "p1_sales_records". The same string is also the lock name
     * in addProductSalesInfo.
     */
    private String getKey(String productId)
    {
        return productId + "_sales_records";
    }

    /**
     * 得到商家销售额统计的key
     */
    private String getMerPurchaseKey(String merId)
    {
        // For example, merId "m7" gives "m7_sales_total_record".
        return merId + "_sales_total_record";
    }

    /**
     * 得到商家销量统计信息
     */
    public MerProductSales getMerProductSales(String merProductSalesId) throws Exception
    {
        // A blank id returns null before the store is touched.
        if (StringUtils.isBlank(merProductSalesId))
        {
            return null;
        }
        // The argument is the full store key, not a merchant id; callers pass the result of
        // getMerPurchaseKey. Null bytes mean no sale has been recorded yet.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(merProductSalesId);
        if (null == bytes)
        {
            return null;
        }
        return (MerProductSales) Util.bytesToBean(bytes, MerProductSales.class);
    }

    /**
     * 存储商家商品销售量的汇总信息
     */
    private void saveMerProductSalesInfo(SkuSales skuBuy) throws Exception {
        // This method is called only from addProductSalesInfo, while that method holds its
        // product-key lock. It does a read-modify-write of the merchant summary.
        String key = this.getMerPurchaseKey(skuBuy.getMerId());
        MerProductSales merProductSales = getMerProductSales(key); //商家的销量汇总
        // The first sale for a merchant creates the record, with the store key as its id.
        if (null == merProductSales) {
            merProductSales = new MerProductSales();
            merProductSales.setId(key);
            merProductSales.setMerId(skuBuy.getMerId());
        }

        //merProductSalesMap为 以"条件id"为key, "销售总量"为value的map
        Map<String, Long> merProductSalesMap = merProductSales.getConditionSalesMap();
        // A stored record may lack the map, so one is attached here before the update.
        if (null == merProductSalesMap) {
            merProductSalesMap = new HashMap<String, Long>();
            merProductSales.setConditionSalesMap(merProductSalesMap);
        }

        // A condition seen for the first time starts from 0. For example, a stored total of 5 plus
        // a sale of 3 stores 8.
        Long totalSaleAmount = merProductSalesMap.get(skuBuy.getBuyCondition());
        if (null == totalSaleAmount) {
            totalSaleAmount = 0l;
        }
        merProductSalesMap.put(skuBuy.getBuyCondition(), (totalSaleAmount + skuBuy.getSaleAmount()));
        // The whole merchant record is rewritten under the same key.
        pigeon.getFlexObjectFactory().saveBytes(key, Util.beanToJson(merProductSales));
    }

    /**
     * 得到商家商品在某条件下的销售总量
     */
    @Override
    public long getMerProductTotalSalesAmount(String merId, String conditionStr) throws Exception
    {
        // A blank condition returns 0 without a store read. merId is not checked, so a null merId
        // is concatenated as "null" into the key.
        if (StringUtils.isBlank(conditionStr)) {
            return 0;
        }

        String key = this.getMerPurchaseKey(merId); //得到商家购买汇总信息的key

        // Each missing level (the record, the map or the condition entry) yields 0 rather than
        // null.
        MerProductSales merSaleRecord = this.getMerProductSales(key);
        if (null == merSaleRecord) {
            return 0l;
        }

        //merProductSalesMap为 以"商品条件"为key, "销售总量"为value的map
        Map<String, Long> merProductSalesMap = merSaleRecord.getConditionSalesMap();

        if (null == merProductSalesMap) {
            return 0l;
        }

        Long value = merProductSalesMap.get(conditionStr);
        if (null == value) {
            return 0l;
        }

        return value;
    }

    public ProductSales getProductSales(String productSalesId) throws Exception {
        if (StringUtils.isBlank(productSalesId)) {
            return null;
        }
        // Same read path as getMerProductSales, but the bytes are read as a product record.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(productSalesId);
        if (null == bytes) {
            return null;
        }
        return (ProductSales) Util.bytesToBean(bytes, ProductSales.class);
    }

    @Override
    public void addProductSalesInfo(SkuSales skuBuy) throws Exception {
        // This key names both the stored record and the lock held for the whole update.
        String key = this.getKey(skuBuy.getProductId());

        try {
            // The lock is taken inside the try, so the finally block still calls Unlock if any
            // later step throws.
            pigeon.getLock().Lock(key);

            ProductSales productSales = getProductSales(key);
            // productId and merId are set only when the record is created, so later sales do not
            // change them.
            if (null == productSales) {
                productSales = new ProductSales();
                productSales.setId(key);
                productSales.setProductId(skuBuy.getProductId());
                productSales.setMerId(skuBuy.getMerId());
            }

            //conditionPurchaseMap为 以"商品购买条件"为key, "List<SimpleSkuSales>"为value构成的map
            Map<String, List<SimpleSkuSales>> skuPurchaseMap = productSales.getConditionPurchaseMap();
            if (null == skuPurchaseMap) {
                skuPurchaseMap = new HashMap<String, List<SimpleSkuSales>>();
                productSales.setConditionPurchaseMap(skuPurchaseMap);
            }

            // There is one list per purchase condition, created empty on first use and put into
            // the map before the search below.
            List<SimpleSkuSales> skuSalesList = skuPurchaseMap.get(skuBuy.getBuyCondition());
            if (null == skuSalesList) {
                skuSalesList = new ArrayList<SimpleSkuSales>();
                skuPurchaseMap.put(skuBuy.getBuyCondition(), skuSalesList);
            }

            // A linear search keeps at most one entry per SKU per condition. For example, with
            // [(s1,4)], a sale of s1 +2 gives (s1,6), while a sale of s2 +1 appends (s2,1).
            String searchSkuId = skuBuy.getSkuId();
            boolean found = false;
            for (SimpleSkuSales simpleSkuSales : skuSalesList) {
                if (simpleSkuSales.getSkuId().equals(searchSkuId)) {
                    simpleSkuSales.setSaleAmount(simpleSkuSales.getSaleAmount() + skuBuy.getSaleAmount());
                    found = true;
                    break;
                }
            }
            if (!found) {
                skuSalesList.add(new SimpleSkuSales(skuBuy.getSkuId(), skuBuy.getSaleAmount()));
            }

            // The product record is saved before the merchant summary, so an exception in
            // saveMerProductSalesInfo leaves the product update already stored.
            pigeon.getFlexObjectFactory().saveBytes(key, Util.beanToJson(productSales));

            //存储商家商品的销售量信息
            this.saveMerProductSalesInfo(skuBuy);

        } finally {
            try {
                // Unlock failures are printed and swallowed, so they cannot replace an exception
                // thrown from the try block.
                pigeon.getLock().Unlock(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getSkuTotalSalesAmount(String productId, String skuId, String conditionStr) throws Exception {

        // Any blank argument returns 0 before the store is read.
        if (StringUtils.isBlank(conditionStr) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return 0;
        }

        String key = this.getKey(productId); //得到key

        ProductSales productSales = this.getProductSales(key); //通过key得到productSales对象

        if (null == productSales) {
            return 0l;
        }

        //得到购买映射表
        Map<String, List<SimpleSkuSales>> skuPurchaseMap = productSales.getConditionPurchaseMap();
        if (null == skuPurchaseMap) {
            return 0l;
        }

        List<SimpleSkuSales> skuSalesList = skuPurchaseMap.get(conditionStr);

        if (null == skuSalesList) {
            return 0l;
        }

        // Returns the first entry with a matching SKU id; addProductSalesInfo keeps only one such
        // entry per condition.
        for (SimpleSkuSales simpleSkuSales : skuSalesList) {

            if (simpleSkuSales.getSkuId().equals(skuId)) {
                return simpleSkuSales.getSaleAmount();
            }
        }

        return 0l;
    }

    @Override
    public long getProductTotalSalesAmount(String productId, String conditionStr) throws Exception {
        if (StringUtils.isBlank(conditionStr) || StringUtils.isBlank(productId)) {
            return 0;
        }

        String key = this.getKey(productId); //得到key

        ProductSales productSales = this.getProductSales(key); //通过key得到productSales对象

        if (null == productSales) {
            return 0l;
        }

        //得到购买映射表
        Map<String, List<SimpleSkuSales>> skuPurchaseMap = productSales.getConditionPurchaseMap();
        if (null == skuPurchaseMap) {
            return 0l;
        }

        List<SimpleSkuSales> skuSalesList = skuPurchaseMap.get(conditionStr);

        if (null == skuSalesList) {
            return 0l;
        }

        // Sums every SKU's amount under the condition. For example, (s1,6) and (s2,1) give 7.
        int productTotalBuyAmount = 0;

        for (SimpleSkuSales simpleSkuSales : skuSalesList) {
            productTotalBuyAmount += simpleSkuSales.getSaleAmount();
        }

        return productTotalBuyAmount;
    }

    @Override
    public ProductSales getProductSalesByProductId(String productId) throws Exception {
        // productId is not checked for blank here; the suffix makes the key non-blank, so the
        // store is always queried.
        String key = this.getKey(productId);
        return this.getProductSales(key);
    }

}
