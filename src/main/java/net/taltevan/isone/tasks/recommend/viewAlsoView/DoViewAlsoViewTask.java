/*
 * A job task that refreshes the view-also-view list for one product. The whole params string is
 * the product id, and getParams gives it back as it is. exec has the engine's calculator compute
 * related product ids and hands the list to the service, keyed by the same id.
 */
package net.taltevan.isone.tasks.recommend.viewAlsoView;

import java.util.List;

import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.machineRecommend.IsoneMachineRecommendEngine;

/**
 * @class DoViewAlsoViewTask
 *
 */
public class DoViewAlsoViewTask implements ITask {

	String productId ;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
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
		// The calculator and the service both get the same productId; if neither init nor
		// setProductId has run, that value is null.
		List<String> productIds =
				IsoneMachineRecommendEngine.viewAlsoViewCalculator.calcViewAlsoView(productId) ;
		IsoneMachineRecommendEngine.viewAlsoViewService.setViewAlsoView(productId, productIds) ;
	}

}
