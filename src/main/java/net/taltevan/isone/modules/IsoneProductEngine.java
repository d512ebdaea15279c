/*
 * Holds the product module's collaborators, from import executors to inventory and SKU services,
 * in public static fields reachable as IsoneProductEngine.name. Each setter is an instance method
 * that assigns through this, which in Java still writes the static field, so one constructed
 * engine fills state shared by the whole class. There are no getters, so readers take the fields
 * directly. Each field stays null until its setter runs, and the setters do not depend on each
 * other's order.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.brand.ICode2BrandService;
import net.taltevan.isone.modules.brand.brandimport.IBrandImportExecutor;
import net.taltevan.isone.modules.freegroup.IFreeGroupListDispatch;
import net.taltevan.isone.modules.freegroup.IFreeGroupService;
import net.taltevan.isone.modules.price.IPSkuQuantityService;
import net.taltevan.isone.modules.price.IPSkuStoreService;
import net.taltevan.isone.modules.product.ICode2DeletedProductService;
import net.taltevan.isone.modules.product.ICode2StandardProductService;
import net.taltevan.isone.modules.product.IProductListDispatch;
import net.taltevan.isone.modules.product.IProductNotifyService;
import net.taltevan.isone.modules.product.IProductViewHistoryService;
import net.taltevan.isone.modules.product.inventory.IProductInventoryService;
import net.taltevan.isone.modules.product.productimport.IProductCategoryImportExecutor;
import net.taltevan.isone.modules.product.productimport.IProductImportExecutor;

/**
 * 商品发动机，所有商品的服务被集中放置到这个类的静态变量中
 */
public class IsoneProductEngine {

    /**
     * The product, category and brand import executors are separate types, each held in one normal
     * slot.
     */
    public static IProductImportExecutor normalProductImportExecutor;
    public static IProductCategoryImportExecutor normalProductCategoryImportExecutor;
    public static IBrandImportExecutor normalBrandImportExecutor;
    /**
     * Three inventory slots share the IProductInventoryService type; which implementation serves
     * local or ERP stock depends only on which of the three setters receives it.
     */
    public static IProductInventoryService localProductInventoryService;
    public static IProductInventoryService normalERPProductInventoryService;
    public static IProductInventoryService angJieErpProductInventoryService;

    /**
     * The field is spelled normalCde2BrandService and its setter matches, so wiring by property
     * name must use that spelling.
     */
    public static ICode2BrandService normalCde2BrandService;
    public static ICode2StandardProductService normalCode2StandardProductService;
    public static ICode2DeletedProductService normalCode2DeletedProductService;

    public static IFreeGroupService normalFreeGroupService;
    public static IFreeGroupListDispatch normalFreeGroupListDispatch;

    /**
     * The notification and view-history services carry no normal prefix and have no alternative
     * slots here.
     */
    public static IProductNotifyService productNotifyService;
    public static IProductViewHistoryService productViewHistoryService;

    public static IProductListDispatch normalProductListDispatch;

    /**
     * The SKU quantity and store services use different interfaces, each in its own slot.
     */
    public static IPSkuQuantityService normalPSkuQuantityService;
    public static IPSkuStoreService normalPSkuStoreService;

    /**
     * Assigning through this to a static field replaces the executor for every reader, not just
     * for this instance.
     */
    public void setNormalProductImportExecutor(IProductImportExecutor normalProductImportExecutor) {
        this.normalProductImportExecutor = normalProductImportExecutor;
    }

    public void setNormalProductCategoryImportExecutor(IProductCategoryImportExecutor normalProductCategoryImportExecutor) {
        this.normalProductCategoryImportExecutor = normalProductCategoryImportExecutor;
    }

    public void setLocalProductInventoryService(IProductInventoryService localProductInventoryService) {
        this.localProductInventoryService = localProductInventoryService;
    }

    public void setNormalERPProductInventoryService(IProductInventoryService normalERPProductInventoryService) {
        this.normalERPProductInventoryService = normalERPProductInventoryService;
    }

    /**
     * Sets the third inventory slot; the same object may be passed to all three inventory setters,
     * since no setter compares or checks values.
     */
    public void setAngJieErpProductInventoryService(IProductInventoryService angJieErpProductInventoryService) {
        this.angJieErpProductInventoryService = angJieErpProductInventoryService;
    }

    public void setNormalBrandImportExecutor(IBrandImportExecutor normalBrandImportExecutor) {
        this.normalBrandImportExecutor = normalBrandImportExecutor;
    }

    public void setNormalFreeGroupService(IFreeGroupService normalFreeGroupService) {
        this.normalFreeGroupService = normalFreeGroupService;
    }

    public void setNormalFreeGroupListDispatch(IFreeGroupListDispatch normalFreeGroupListDispatch) {
        this.normalFreeGroupListDispatch = normalFreeGroupListDispatch;
    }

    public void setNormalCde2BrandService(ICode2BrandService normalCde2BrandService) {
        this.normalCde2BrandService = normalCde2BrandService;
    }

    public void setNormalCode2StandardProductService(ICode2StandardProductService normalCode2StandardProductService) {
        this.normalCode2StandardProductService = normalCode2StandardProductService;
    }

    public void setNormalCode2DeletedProductService(ICode2DeletedProductService normalCode2DeletedProductService) {
        this.normalCode2DeletedProductService = normalCode2DeletedProductService;
    }

    public void setProductNotifyService(IProductNotifyService productNotifyService) {
        this.productNotifyService = productNotifyService;
    }

    public void setProductViewHistoryService(IProductViewHistoryService productViewHistoryService) {
        this.productViewHistoryService = productViewHistoryService;
    }

    public void setNormalProductListDispatch(IProductListDispatch normalProductListDispatch) {
        this.normalProductListDispatch = normalProductListDispatch;
    }

    public void setNormalPSkuQuantityService(IPSkuQuantityService normalPSkuQuantityService) {
        this.normalPSkuQuantityService = normalPSkuQuantityService;
    }

    /**
     * Like the other setters, it stores null as readily as an object, which leaves the slot empty.
     */
    public void setNormalPSkuStoreService(IPSkuStoreService normalPSkuStoreService) {
        this.normalPSkuStoreService = normalPSkuStoreService;
    }
}
