/*
 * Sums payment amounts per pay interface id over financial records found through the full-text
 * order search. Ids on a SearchResults page are loaded through
 * IsoneOrderEngine.orderFinancialService.getOrderFinancials and added into a map keyed by pay
 * interface id. FinancialSumHelper then turns that map into the returned list. financialSum reads
 * cached sums when the cache inspector accepts the search args, and otherwise pages through every
 * search hit in real time.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialSumProvider;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialConditionAnalyzer;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialSum;
import net.taltevan.isone.modules.orderfinancial.util.FinancialSumHelper;

/**
 * 
 * easily get the financial sum data from order search engine by searching and
 * calculating the current search result
 * 
 *
 */
public class NormalOrderFinancialSumProvider implements
		IOrderFinancialSumProvider {

	/**
	 * Number of hits fetched per search request in the real-time path.
	 */
	public final static int LIMIT = 100;

	/**
	 * only return the searchResults' page result
	 */
	@Override
	public List<FinancialSum> financialSumOnlyPageSearchResult(
			SearchResults searchResults) throws Exception {
		if (null == searchResults) {
			return new ArrayList<FinancialSum>();
		}
		List<String> ids = searchResults.getLists();
		if (null == ids || ids.size() == 0) {
			return new ArrayList<FinancialSum>();
		}
		List<FinancialRecord> financialRecords = IsoneOrderEngine.orderFinancialService
				.getOrderFinancials(ids);

		// The first record for an interface id stores its amount; each later one adds to the
		// running total, so amounts 100 and 250 on the same interface give 350.
		Map<String, Long> payInterfaceId2moneyAmount = new HashMap<String, Long>(
				30);
		Long moneyAmount = null;
		for (FinancialRecord financialRecord : financialRecords) {
			moneyAmount = payInterfaceId2moneyAmount.get(financialRecord
					.getPayInterfaceId());
			if (null == moneyAmount) {
				payInterfaceId2moneyAmount.put(financialRecord
						.getPayInterfaceId(), financialRecord
						.getPayMoneyAmount());
			} else {
				payInterfaceId2moneyAmount.put(financialRecord
						.getPayInterfaceId(), moneyAmount
						+ financialRecord.getPayMoneyAmount());
			}
		}
		return FinancialSumHelper.change2FinancialSumList(
				payInterfaceId2moneyAmount);
	}

	/**
	 * calculating the real time by the condition args
	 */
	@Override
	public List<FinancialSum> financialSumByRealTime(
			OrderFinancialSearchArgs searchArgs) throws Exception {
		return getRealTimeFinancialSum(searchArgs);
	}

	/**
	 * judge whether it can apply the cache data to calculate; if it can, the
	 * sum is calculated from the cache data, otherwise by the real time
	 */
	@Override
	public List<FinancialSum> financialSum(OrderFinancialSearchArgs searchArgs)
			throws Exception {
		boolean canApplyCache = IsoneOrderEngine.financialCacheInspector
				.checkCanApplyCache(searchArgs);
		// Both paths return a list of per-interface sums, but only the cache path goes through the
		// condition analyzer.
		if (canApplyCache) {
			// use searchArgs analysis as a cache condition
			FinancialConditionAnalyzer analyzer = IsoneOrderEngine.financialCacheConditionAnalyzer
					.analysis(searchArgs);
			return IsoneOrderEngine.financialCacheDateSearcher.search(analyzer);
		} else {
			return getRealTimeFinancialSum(searchArgs);
		}
	}

	public List<FinancialSum> getRealTimeFinancialSum(
			OrderFinancialSearchArgs searchArgs) throws Exception {
		// start from the first page and walk through all results
		int start = 0;
		int limit = LIMIT;
		// Overwrites the caller's paging fields, so after the call searchArgs points at the last
		// page fetched.
		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(limit);

		SearchResults searchResults = IsoneFulltextSearchEngine.searchServices
				.search(searchArgs);
		// The total from the first response alone bounds the loop; for total 250 the requests
		// start at 0, 100 and 200, then start reaches 300 and the loop stops.
		int totalSize = searchResults.getTotal();
		start += limit;

		Map<String, Long> payInterfaceId2moneyAmount = new HashMap<String, Long>(
				30);
		loadMoreSearchResult2Map(searchResults, payInterfaceId2moneyAmount);

		while (totalSize > start) {
			searchArgs.setFromPath(start);
			searchResults = IsoneFulltextSearchEngine.searchServices
					.search(searchArgs);
			start += limit;
			loadMoreSearchResult2Map(searchResults, payInterfaceId2moneyAmount);
		}

		return FinancialSumHelper.change2FinancialSumList(
				payInterfaceId2moneyAmount);
	}

	/**
	 * Adds into the passed map and returns that same map; a null or empty page leaves it
	 * unchanged.
	 */
	public Map<String, Long> loadMoreSearchResult2Map(
			SearchResults searchResults,
			Map<String, Long> payInterfaceId2moneyAmount) throws Exception {
		if (null == searchResults) {
			return payInterfaceId2moneyAmount;
		}
		List<String> ids = searchResults.getLists();
		if (null == ids || ids.size() == 0) {
			return payInterfaceId2moneyAmount;
		}

		List<FinancialRecord> financialRecords = IsoneOrderEngine.orderFinancialService
				.getOrderFinancials(ids);

		Long moneyAmount = null;
		for (FinancialRecord financialRecord : financialRecords) {
			moneyAmount = payInterfaceId2moneyAmount.get(financialRecord
					.getPayInterfaceId());
			if (null == moneyAmount) {
				payInterfaceId2moneyAmount.put(financialRecord
						.getPayInterfaceId(), financialRecord
						.getPayMoneyAmount());
			} else {
				payInterfaceId2moneyAmount.put(financialRecord
						.getPayInterfaceId(), moneyAmount
						+ financialRecord.getPayMoneyAmount());
			}
		}
		// Drops the references to this page's id and record lists before returning.
		ids = null;
		financialRecords = null;
		return payInterfaceId2moneyAmount;
	}

}
