/*
 * Publishes externally configured service objects through public static fields, so other code can
 * reach them without holding an instance of this class. Each instance setter writes straight into
 * the matching static field. Whoever configures an instance therefore sets the value that every
 * caller in the class loader sees, and the last call wins. Fields hold null until their setter
 * runs, and no setter checks its argument, so passing null clears a service. The fields are
 * neither volatile nor guarded, so setters should finish before other threads read the services.
 */
package net.taltevan.thirdinterface;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.thirdinterface.chinatelecom.CTOrderService;
import net.taltevan.thirdinterface.gewara.IGewaraService;
import net.taltevan.thirdinterface.jingdong.IJdAfsserviceWaitfetchService;
import net.taltevan.thirdinterface.jingdong.IJdAfterService;
import net.taltevan.thirdinterface.jingdong.IJdAreaService;
import net.taltevan.thirdinterface.jingdong.IJdCategoryService;
import net.taltevan.thirdinterface.jingdong.IJdDeliveryLogisticsService;
import net.taltevan.thirdinterface.jingdong.IJdImgzoneService;
import net.taltevan.thirdinterface.jingdong.IJdImpopService;
import net.taltevan.thirdinterface.jingdong.IJdKuaicheService;
import net.taltevan.thirdinterface.jingdong.IJdLogisticsService;
import net.taltevan.thirdinterface.jingdong.IJdOrderService;
import net.taltevan.thirdinterface.jingdong.IJdProductService;
import net.taltevan.thirdinterface.jingdong.IJdProductSkuService;
import net.taltevan.thirdinterface.jingdong.IJdPromotionService;
import net.taltevan.thirdinterface.jingdong.IJdShopDataService;
import net.taltevan.thirdinterface.jingdong.IJdShopService;
import net.taltevan.thirdinterface.jingdong.IJdWosWorkService;
import net.taltevan.thirdinterface.log.IThirdLogService;
import net.taltevan.thirdinterface.udb.IUdbService;

public class IsoneThirdInterfacesEngine {

	/**
	 * Explicitly null, as the other fields are by default, until setThirdLogService runs.
	 */
	public static IThirdLogService thirdLogService = null;

	public static IUdbService udbService = null;

	public static CTOrderService ctOrderService;

	/**
	 * A queue service stored separately from gewaraService; each has its own setter, and either
	 * may be set without the other.
	 */
	public static IQueueService thirdOrderToGewaraQueueService;

	public static IGewaraService gewaraService;

	// -- jd服务类
	public static IJdCategoryService jdCategoryService;

	/**
	 * This field and the other jd fields are filled one by one through their own setters; none
	 * depends on another being set.
	 */
	public static IJdShopService jdShopService;

	public static IJdProductService jdProductService;

	public static IJdProductSkuService jdProductSkuService;

	public static IJdOrderService jdOrderService;

	public static IJdAfterService jdAfterService;

	public static IJdWosWorkService jdWosWorkService;

	public static IJdAfsserviceWaitfetchService jdAfsserviceWaitfetchService;

	public static IJdDeliveryLogisticsService jdDeliveryLogisticsService;

	public static IJdAreaService jdAreaService;

	public static IJdLogisticsService jdLogisticsService;

	public static IJdKuaicheService jdKuaicheService;

	public static IJdShopDataService jdShopDataService;
	
	public static IJdPromotionService jdPromotionService;
	
	public static IJdImgzoneService jdImgzoneService;
	
	public static IJdImpopService jdImpopService;
	
	/**
	 * @param thirdLogService
	 *            the thirdLogService to set
	 */
	public void setThirdLogService(IThirdLogService thirdLogService) {
		// Assigned through the class name, not this, so the value is shared by all instances
		// instead of held per object.
		IsoneThirdInterfacesEngine.thirdLogService = thirdLogService;
	}

	/**
	 * @param udbService
	 *            the udbService to set
	 */
	public void setUdbService(IUdbService udbService) {
		IsoneThirdInterfacesEngine.udbService = udbService;
	}

	/**
	 * @param ctOrderService
	 *            the ctOrderService to set
	 */
	public void setCtOrderService(CTOrderService ctOrderService) {
		// Takes the CTOrderService type itself, so only objects of that type or a subtype can be
		// injected here.
		IsoneThirdInterfacesEngine.ctOrderService = ctOrderService;
	}

	/**
	 * @param gewaraService
	 *            the gewaraService to set
	 */
	public void setGewaraService(IGewaraService gewaraService) {
		IsoneThirdInterfacesEngine.gewaraService = gewaraService;
	}

	/**
	 * @param thirdOrderToGewaraQueueService
	 *            the thirdOrderToGewaraQueueService to set
	 */
	public void setThirdOrderToGewaraQueueService(IQueueService thirdOrderToGewaraQueueService) {
		// Overwrites any queue service set earlier; readers that cached the old reference keep
		// using it.
		IsoneThirdInterfacesEngine.thirdOrderToGewaraQueueService = thirdOrderToGewaraQueueService;
	}

	/**
	 * 京东分类服务类
	 * 
	 * @param jdCategoryService
	 */
	public void setJdCategoryService(IJdCategoryService jdCategoryService) {
		// Follows the same pattern as the other setters: no validation, and the last call wins for
		// every reader.
		IsoneThirdInterfacesEngine.jdCategoryService = jdCategoryService;
	}

	public void setJdShopService(IJdShopService jdShopService) {
		IsoneThirdInterfacesEngine.jdShopService = jdShopService;
	}

	public void setJdProductService(IJdProductService jdProductService) {
		IsoneThirdInterfacesEngine.jdProductService = jdProductService;
	}

	public void setJdProductSkuService(IJdProductSkuService jdProductSkuService) {
		IsoneThirdInterfacesEngine.jdProductSkuService = jdProductSkuService;
	}

	public void setJdOrderService(IJdOrderService jdOrderService) {
		IsoneThirdInterfacesEngine.jdOrderService = jdOrderService;
	}

	public void setJdAfterService(IJdAfterService jdAfterService) {
		IsoneThirdInterfacesEngine.jdAfterService = jdAfterService;
	}

	public void setJdWosWorkService(IJdWosWorkService jdWosWorkService) {
		IsoneThirdInterfacesEngine.jdWosWorkService = jdWosWorkService;
	}

	public void setJdAfsserviceWaitfetchService(IJdAfsserviceWaitfetchService jdAfsserviceWaitfetchService) {
		IsoneThirdInterfacesEngine.jdAfsserviceWaitfetchService = jdAfsserviceWaitfetchService;
	}

	public void setJdDeliveryLogisticsService(IJdDeliveryLogisticsService jdDeliveryLogisticsService) {
		IsoneThirdInterfacesEngine.jdDeliveryLogisticsService = jdDeliveryLogisticsService;
	}

	public void setJdAreaService(IJdAreaService jdAreaService) {
		IsoneThirdInterfacesEngine.jdAreaService = jdAreaService;
	}

	public void setJdLogisticsService(IJdLogisticsService jdLogisticsService) {
		IsoneThirdInterfacesEngine.jdLogisticsService = jdLogisticsService;
	}

	public void setJdKuaicheService(IJdKuaicheService jdKuaicheService) {
		IsoneThirdInterfacesEngine.jdKuaicheService = jdKuaicheService;
	}

	public void setJdShopDataService(IJdShopDataService jdShopDataService) {
		IsoneThirdInterfacesEngine.jdShopDataService = jdShopDataService;
	}
	public void setJdPromotionService(IJdPromotionService jdPromotionService) {
		IsoneThirdInterfacesEngine.jdPromotionService = jdPromotionService;
	}

	public void setJdImgzoneService(IJdImgzoneService jdImgzoneService) {
		IsoneThirdInterfacesEngine.jdImgzoneService = jdImgzoneService;
	}

	public void setJdImpopService(IJdImpopService jdImpopService) {
		// Configuration reaches these fields only through setters, so adding a service means a new
		// static field plus a matching setter in this same pattern.
		IsoneThirdInterfacesEngine.jdImpopService = jdImpopService;
	}

}
