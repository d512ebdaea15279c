/*
 * A job task that refreshes the buy-also-buy list for one product. init stores the params string
 * as the product id and getParams returns it unchanged. exec asks the engine's calculator for
 * related product ids and passes them to the service to be stored under that product.
 */
package net.taltevan.isone.tasks.recommend.buyAlsoBuy;

import java.util.List;

import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.machineRecommend.IsoneMachineRecommendEngine;

/**
 * @class DoBuyAlsoBuyTask
 */
public class DoBuyAlsoBuyTask implements ITask {

	String productId ;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId ;
	}
	
	
	/***************************************************************************
	 * ITask
	 **************************************************************************/

	@Override
	public void init(String params) throws Exception {
		this.productId = params ;
	}
	

	@Override
	public String getParams() throws Exception {
		return this.productId ;
	}


	@Override
	public void exec() throws Exception {
		// exec needs init or setProductId to have run first; otherwise productId is null and is
		// passed on as it is.
		List<String> productIds = 
				IsoneMachineRecommendEngine.buyAlsoBuyCalculator.calcBuyAlsoBuy(productId) ;
		IsoneMachineRecommendEngine.buyAlsoBuyService.setBuyAlsoBuy(productId, productIds) ;
	}

}
