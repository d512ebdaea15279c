/*
 * Holds the search services and indexing queue services as public static fields, set through
 * instance setters. A setter called on any instance replaces the value seen everywhere in the
 * process, and code can also read the fields directly with no getter. There is no null check
 * anywhere, so a field stays null until its setter runs, and passing null clears it for every
 * reader.
 */
package net.taltevan.isone.lucene;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.modules.queue.IQueueService;

/**
 * The class has no constructor and no methods that use the services; it only stores them.
 */
public class IsoneFulltextSearchEngine {

	/**
	 * searchServices, esSearchServices and recommeder are SearchServices; every other field is an
	 * IQueueService.
	 */
	public static SearchServices searchServices;
	public static SearchServices esSearchServices;
	public static IQueueService columnIndexingQueService;
	public static IQueueService productIndexingQueService;
	public static IQueueService freeGroupIndexingQueService;
	public static IQueueService standardProductIndexingQueService;
	public static IQueueService adminIndexingQueService;
	public static IQueueService infoIndexingQueService;
	public static IQueueService userIndexingQueService;
	public static IQueueService merchantIndexingQueService;
	public static IQueueService diyIndexingQueService;
	public static IQueueService orderIndexingQueService;
	public static IQueueService orderFinancialIndexingQueService;
	public static IQueueService refundIndexingQueService;
	public static IQueueService creditIndexingQueService;
	public static IQueueService logIndexingQueService;
	public static IQueueService serviceIndexingQueService;
	public static IQueueService accountIndexingQueService;
	public static IQueueService accountLogsIndexingQueService;
	public static IQueueService movieCodeIndexingQueService;
	public static IQueueService movieIndexingQueService;
	public static IQueueService cinemaIndexingQueService;
	public static IQueueService movieArrangeIndexingQueService;
	public static IQueueService cardTypeIndexingQueService;
	public static IQueueService cardBatchIndexingQueService;
	public static IQueueService cardIndexingQueService;
	public static IQueueService hotelIndexingQueService;	
	public static IQueueService brandIndexingQueService;
	public static IQueueService deliveryRuleIndexingQueService;
	public static IQueueService fileIndexingQueService;
	public static IQueueService interactionLogIndexingQueService;
	public static IQueueService afterServiceIndexingQueService;
	public static IQueueService messageIndexingQueService;
	public static IQueueService exMessageIndexingQueService;
	public static IQueueService businessRuleIndexingQueService;
	/**
	 * Unlike the other fields, this one has a static getter, so it can be read without an
	 * instance.
	 */
	public static SearchServices recommeder;
	
	public static IQueueService groupOnIndexingQueService;
	public static IQueueService trialOnIndexingQueService;
	public static IQueueService panicBuyIndexingQueService;
	public static IQueueService smsLogIndexingQueService;
	
	public static IQueueService deliveryTicketTypeIndexingQueService;
	public static IQueueService deliveryTicketBatchIndexingQueService;
	public static IQueueService deliveryTicketIndexingQueService;
	
	/**
	 * Unlike its neighbours, this field is named with "QueueService" rather than
	 * "IndexingQueService"; its setter and getter use the same spelling.
	 */
	public static IQueueService expConditionQueueService;
	
	public static IQueueService ipLibraryIndexingQueService;
	
	public static IQueueService bankTurnoverIndexingQueService;

	public static IQueueService saasMerchantIndexingQueService;
	public static IQueueService deliveryTemplateIndexingQueService;
	public static IQueueService favoriteIndexingQueService;
	
	public static IQueueService supplierIndexingQueService;
	public static IQueueService creditAppraiseIndexingQueService;
	
	public static IQueueService scTypeIndexingQueService;
	public static IQueueService scBatchIndexingQueService;
	public static IQueueService sCardIndexingQueService;
	public static IQueueService sCardTransLogIndexingQueService;
	
	public static IQueueService salesReportIndexingQueService;
	/**
	 * The names salesReportPayRecsQueService and financialSettlementQueService lack "Indexing",
	 * and their setters match those names.
	 */
	public static IQueueService salesReportPayRecsQueService;
	public static IQueueService financialSettlementQueService;
	
	public static IQueueService auctionIndexingQueService;
	public static IQueueService auctionBuyIndexingQueService;
	public static IQueueService verificationCodeIndexingQueService;

	/**
	 * An instance setter that writes a static field, so the last call on any instance wins for the
	 * whole process.
	 */
	public void setVerificationCodeIndexingQueService(IQueueService verificationCodeIndexingQueService) {
		IsoneFulltextSearchEngine.verificationCodeIndexingQueService = verificationCodeIndexingQueService;
	}
	/**
	 * A getter exists only for a few fields, such as this one, deliveryRule and expCondition.
	 * Other fields must be read directly through the class.
	 */
	public IQueueService getAuctionBuyIndexingQueService() {
		return auctionBuyIndexingQueService;
	}
	public void setAuctionBuyIndexingQueService(
			IQueueService auctionBuyIndexingQueService) {
		IsoneFulltextSearchEngine.auctionBuyIndexingQueService = auctionBuyIndexingQueService;
	}
	public void setAuctionIndexingQueService(IQueueService auctionIndexingQueService) {
		IsoneFulltextSearchEngine.auctionIndexingQueService = auctionIndexingQueService;
	}
	public void setSalesReportIndexingQueService(
			IQueueService salesReportIndexingQueService) {
		IsoneFulltextSearchEngine.salesReportIndexingQueService = salesReportIndexingQueService;
	}
	public void setSalesReportPayRecsQueService(
			IQueueService salesReportPayRecsQueService) {
		IsoneFulltextSearchEngine.salesReportPayRecsQueService = salesReportPayRecsQueService;
	}
	
	public void setFinancialSettlementQueService(
			IQueueService financialSettlementQueService) {
		IsoneFulltextSearchEngine.financialSettlementQueService = financialSettlementQueService;
	}
	public void setOrderFinancialIndexingQueService(
			IQueueService orderFinancialIndexingQueService) {
		IsoneFulltextSearchEngine.orderFinancialIndexingQueService = orderFinancialIndexingQueService;
	}
	/**
	 * Like the other setters, this does no validation, and calling it again overwrites the earlier
	 * value for every reader.
	 */
	public void setColumnIndexingQueService(
			IQueueService columnIndexingQueService) {
		IsoneFulltextSearchEngine.columnIndexingQueService = columnIndexingQueService;
	}
	
	public void setFileIndexingQueService(
			IQueueService fileIndexingQueService) {
		IsoneFulltextSearchEngine.fileIndexingQueService = fileIndexingQueService;
	}
	
	public void setAfterServiceIndexingQueService(
			IQueueService afterServiceIndexingQueService) {
		IsoneFulltextSearchEngine.afterServiceIndexingQueService = afterServiceIndexingQueService;
	}
	public void setInteractionLogIndexingQueService(
			IQueueService interactionLogIndexingQueService) {
		IsoneFulltextSearchEngine.interactionLogIndexingQueService = interactionLogIndexingQueService;
	}
	
	public void setMessageIndexingQueService(
			IQueueService messageIndexingQueService) {
		IsoneFulltextSearchEngine.messageIndexingQueService = messageIndexingQueService;
	}
	
	public void setExMessageIndexingQueService(
			IQueueService exMessageIndexingQueService) {
		IsoneFulltextSearchEngine.exMessageIndexingQueService = exMessageIndexingQueService;
	}
	
	
	public void setBrandIndexingQueService(
			IQueueService brandIndexingQueService) {
		IsoneFulltextSearchEngine.brandIndexingQueService = brandIndexingQueService;
	}
	
	public void setHotelIndexingQueService(
			IQueueService hotelIndexingQueService) {
		IsoneFulltextSearchEngine.hotelIndexingQueService = hotelIndexingQueService;
	}
	
	public void setUserIndexingQueService(
			IQueueService userIndexingQueService) {
		IsoneFulltextSearchEngine.userIndexingQueService = userIndexingQueService;
	}

	public void setAdminIndexingQueService(
			IQueueService adminIndexingQueService) {
		IsoneFulltextSearchEngine.adminIndexingQueService = adminIndexingQueService;
	}

	public void setBusinessRuleIndexingQueService(IQueueService businessRuleIndexingQueService) {
		IsoneFulltextSearchEngine.businessRuleIndexingQueService = businessRuleIndexingQueService;
	}
	
	public void setDiyIndexingQueService(
			IQueueService diyIndexingQueService) {
		IsoneFulltextSearchEngine.diyIndexingQueService = diyIndexingQueService;
	}

	public void setMerchantIndexingQueService(
			IQueueService merchantIndexingQueService) {
		IsoneFulltextSearchEngine.merchantIndexingQueService = merchantIndexingQueService;
	}

	public void setInfoIndexingQueService(IQueueService infoIndexingQueService) {
		IsoneFulltextSearchEngine.infoIndexingQueService = infoIndexingQueService;
	}

	/**
	 * This assigns searchServices, the main search service; esSearchServices and recommeder have
	 * their own setters.
	 */
	public void setSearchServices(SearchServices searchServices) {
		IsoneFulltextSearchEngine.searchServices = searchServices;
	}

	public void setProductIndexingQueService(
			IQueueService productIndexingQueService) {
		IsoneFulltextSearchEngine.productIndexingQueService = productIndexingQueService;
	}
	public void setStandardProductIndexingQueService(
			IQueueService standardProductIndexingQueService) {
		IsoneFulltextSearchEngine.standardProductIndexingQueService = standardProductIndexingQueService;
	}
	
	public void setFreeGroupIndexingQueService(
			IQueueService freeGroupIndexingQueService) {
		IsoneFulltextSearchEngine.freeGroupIndexingQueService = freeGroupIndexingQueService;
	}

	public void setOrderIndexingQueService(
			IQueueService orderIndexingQueService) {
		IsoneFulltextSearchEngine.orderIndexingQueService = orderIndexingQueService;
	}
	
	public void setRefundIndexingQueService(
			IQueueService refundIndexingQueService) {
		IsoneFulltextSearchEngine.refundIndexingQueService = refundIndexingQueService;
	}
	
	public void setCreditIndexingQueService(
			IQueueService creditIndexingQueService) {
		IsoneFulltextSearchEngine.creditIndexingQueService = creditIndexingQueService;
	}
	
	public void setLogIndexingQueService(
			IQueueService logIndexingQueService) {
		IsoneFulltextSearchEngine.logIndexingQueService = logIndexingQueService;
	}
	
	public void setServiceIndexingQueService(
			IQueueService serviceIndexingQueService) {
		IsoneFulltextSearchEngine.serviceIndexingQueService = serviceIndexingQueService;
	}
	
	public void setAccountIndexingQueService(
			IQueueService accountIndexingQueService) {
		IsoneFulltextSearchEngine.accountIndexingQueService = accountIndexingQueService;
	}
	
	public void setAccountLogsIndexingQueService(
			IQueueService accountLogsIndexingQueService) {
		IsoneFulltextSearchEngine.accountLogsIndexingQueService = accountLogsIndexingQueService;
	}
	
	public void setMovieCodeIndexingQueService(
			IQueueService movieCodeIndexingQueService) {
		IsoneFulltextSearchEngine.movieCodeIndexingQueService = movieCodeIndexingQueService;
	}
	
	public void setMovieIndexingQueService(
			IQueueService movieIndexingQueService) {
		IsoneFulltextSearchEngine.movieIndexingQueService = movieIndexingQueService;
	}
	
	public void setCinemaIndexingQueService(
			IQueueService cinemaIndexingQueService) {
		IsoneFulltextSearchEngine.cinemaIndexingQueService = cinemaIndexingQueService;
	}
	
	public void setMovieArrangeIndexingQueService(
			IQueueService movieArrangeIndexingQueService) {
		IsoneFulltextSearchEngine.movieArrangeIndexingQueService = movieArrangeIndexingQueService;
	}
	
	public void setCardTypeIndexingQueService(
			IQueueService cardTypeIndexingQueService) {
		IsoneFulltextSearchEngine.cardTypeIndexingQueService = cardTypeIndexingQueService;
	}
	
	public void setCardBatchIndexingQueService(
			IQueueService cardBatchIndexingQueService) {
		IsoneFulltextSearchEngine.cardBatchIndexingQueService = cardBatchIndexingQueService;
	}
	
	public void setCardIndexingQueService(
			IQueueService cardIndexingQueService) {
		IsoneFulltextSearchEngine.cardIndexingQueService = cardIndexingQueService;
	}

	/**
	 * This is the only static accessor here; the other getters need an instance even though they
	 * return static state.
	 */
	public static SearchServices getRecommeder() {
		return recommeder;
	}

	public void setRecommeder(SearchServices recommeder) {
		IsoneFulltextSearchEngine.recommeder = recommeder;
	}
	public void setGroupOnIndexingQueService(
			IQueueService groupOnIndexingQueService) {
		IsoneFulltextSearchEngine.groupOnIndexingQueService = groupOnIndexingQueService;
	}
	
	public void setTrialOnIndexingQueService(
			IQueueService trialOnIndexingQueService) {
		IsoneFulltextSearchEngine.trialOnIndexingQueService = trialOnIndexingQueService;
	}
	
	public void setPanicBuyIndexingQueService(
			IQueueService panicBuyIndexingQueService) {
		IsoneFulltextSearchEngine.panicBuyIndexingQueService = panicBuyIndexingQueService;
	}
	
	public void setSmsLogIndexingQueService(
			IQueueService smsLogIndexingQueService) {
		IsoneFulltextSearchEngine.smsLogIndexingQueService = smsLogIndexingQueService;
	}
	
	/**
	 * Returns whatever value the setter last stored, or null if the setter never ran.
	 */
	public IQueueService getDeliveryRuleIndexingQueService() {
		return deliveryRuleIndexingQueService;
	}
	public void setDeliveryRuleIndexingQueService(
			IQueueService deliveryRuleIndexingQueService) {
		IsoneFulltextSearchEngine.deliveryRuleIndexingQueService = deliveryRuleIndexingQueService;
	}
	
	public void setDeliveryTicketTypeIndexingQueService(
			IQueueService deliveryTicketTypeIndexingQueService) {
		IsoneFulltextSearchEngine.deliveryTicketTypeIndexingQueService = deliveryTicketTypeIndexingQueService;
	}
	
	public void setDeliveryTicketBatchIndexingQueService(
			IQueueService deliveryTicketBatchIndexingQueService) {
		IsoneFulltextSearchEngine.deliveryTicketBatchIndexingQueService = deliveryTicketBatchIndexingQueService;
	}
	
	public void setDeliveryTicketIndexingQueService(
			IQueueService deliveryTicketIndexingQueService) {
		IsoneFulltextSearchEngine.deliveryTicketIndexingQueService = deliveryTicketIndexingQueService;
	}
	
	/**
	 * Reads the field named with the "QueueService" spelling rather than "IndexingQueService".
	 */
	public IQueueService getExpConditionQueueService() {
		return expConditionQueueService;
	}
	public void setExpConditionQueueService(
			IQueueService expConditionQueueService) {
		IsoneFulltextSearchEngine.expConditionQueueService = expConditionQueueService;
	}
	
	public void setIpLibraryIndexingQueService(
			IQueueService ipLibraryIndexingQueService) {
		IsoneFulltextSearchEngine.ipLibraryIndexingQueService = ipLibraryIndexingQueService;
	}
	public void setSaasMerchantIndexingQueService(
			IQueueService saasMerchantIndexingQueService) {
		IsoneFulltextSearchEngine.saasMerchantIndexingQueService = saasMerchantIndexingQueService;
	}
	public void setBankTurnoverIndexingQueService(
			IQueueService bankTurnoverIndexingQueService) {
		IsoneFulltextSearchEngine.bankTurnoverIndexingQueService = bankTurnoverIndexingQueService;
	}
	
	public void setDeliveryTemplateIndexingQueService(
			IQueueService deliveryTemplateIndexingQueService) {
		IsoneFulltextSearchEngine.deliveryTemplateIndexingQueService = deliveryTemplateIndexingQueService;
	}
	public void setFavoriteIndexingQueService(
			IQueueService favoriteIndexingQueService) {
		IsoneFulltextSearchEngine.favoriteIndexingQueService = favoriteIndexingQueService;
	}
	
	public void setSupplierIndexingQueService(
			IQueueService supplierIndexingQueService) {
		IsoneFulltextSearchEngine.supplierIndexingQueService = supplierIndexingQueService;
	}
	public void setCreditAppraiseIndexingQueService(
			IQueueService creditAppraiseIndexingQueService) {
		IsoneFulltextSearchEngine.creditAppraiseIndexingQueService = creditAppraiseIndexingQueService;
	}
	
	public void setScTypeIndexingQueService(
			IQueueService scTypeIndexingQueService) {
		IsoneFulltextSearchEngine.scTypeIndexingQueService = scTypeIndexingQueService;
	}
	public void setScBatchIndexingQueService(
			IQueueService scBatchIndexingQueService) {
		IsoneFulltextSearchEngine.scBatchIndexingQueService = scBatchIndexingQueService;
	}
	/**
	 * Under JavaBeans naming, the lowercase "s" after "set" makes the property name
	 * sCardIndexingQueService, which matches the field's name.
	 */
	public void setsCardIndexingQueService(
			IQueueService sCardIndexingQueService) {
		IsoneFulltextSearchEngine.sCardIndexingQueService = sCardIndexingQueService;
	}
	/**
	 * Uses the same lowercase-"s" pattern as the sCard setter, so the property name matches
	 * sCardTransLogIndexingQueService.
	 */
	public void setsCardTransLogIndexingQueService(
			IQueueService sCardTransLogIndexingQueService) {
		IsoneFulltextSearchEngine.sCardTransLogIndexingQueService = sCardTransLogIndexingQueService;
	}
	/**
	 * Stores esSearchServices separately from searchServices; setting one leaves the other
	 * unchanged.
	 */
	public void setEsSearchServices(SearchServices esSearchServices) {
		IsoneFulltextSearchEngine.esSearchServices = esSearchServices;
	}
}
