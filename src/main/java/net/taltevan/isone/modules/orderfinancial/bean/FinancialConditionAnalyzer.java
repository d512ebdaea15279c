/*
 * Turns search arguments into cache keys and real-time query conditions. The constructor copies
 * begin time, end time and seller id. doAnalysis then checks the times, runs
 * OrderFinancialTimeResolver and crosses the resolver's year list and its year-to-months,
 * month-to-days and day-to-hours maps with each selected pay interface id into
 * FinancialCacheCondition keys. It stamps the resolver's real-time conditions with the same ids
 * and merchant. The lists and maps stay null until doAnalysis has run.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 这个类通过查询条件生成有效的缓存层级结构和实时统计针对的情况
 * 
 */
public class FinancialConditionAnalyzer {

	private OrderFinancialSearchArgs searchArgs;

	private List<FinancialCacheCondition> yearCacheConditions; 						// 每个按年的缓存key

	private List<FinancialRealTimeCondition> realTimeConditions; 					// 实时查询的条件

	private Map<FinancialCacheCondition, Set<Integer>> year2subMonthMap; 			// 按年和分成的每年下面的子月份

	private Map<FinancialCacheCondition, Set<Integer>> month2subDayMap; 			// 按月和分成的每月的下面的子天数
	
	private Map<FinancialCacheCondition, Set<Integer>> day2subHourMap; 			// 按天和分成的每天下面的子小时数

	private OrderFinancialTimeResolver timeResolver;

	/**
	 * A value of -1 is treated as unset: getBeginTime rejects it and getEndTime replaces it with
	 * the current time.
	 */
	private long beginTime;
	private long endTime;
	private String merId;


	
	
	private FinancialConditionAnalyzer() {
		
	}
	
	public FinancialConditionAnalyzer(OrderFinancialSearchArgs searchArgs) {
		this.searchArgs = searchArgs;
		this.beginTime = searchArgs.getBeginTime();
		this.endTime = searchArgs.getEndTime();
		this.merId = searchArgs.getSellerId();
	}

	/**
	 * 对索引条件在这里进行分析 1. 生成多级时间条件结构缓存获取，多级结构从大到小分别包含 按年的缓存key 按月份的缓存key 按天的缓存key
	 * 2.生成不足缓存的实时查询时间条件结构
	 * 
	 * @throws Exception
	 */
	public FinancialConditionAnalyzer doAnalysis() throws Exception {

		// Throws a RuntimeException when the begin time is -1; the end time is clamped to the
		// current time before the resolver is built.
		this.timeResolver = getCacheCondition(beginTime, endTime);
		if (null == this.timeResolver) {
			return null;
		}
		// Must run before any list or map is read from the resolver below.
		this.timeResolver.analysisTimeCondition();
		this.realTimeConditions = timeResolver.getRealTimeConditionList();
		this.yearCacheConditions = new ArrayList<FinancialCacheCondition>(10);
		this.year2subMonthMap = new ConcurrentHashMapExt<FinancialCacheCondition, Set<Integer>>(10);
		this.month2subDayMap = new ConcurrentHashMapExt<FinancialCacheCondition, Set<Integer>>(12);
		this.day2subHourMap = new ConcurrentHashMapExt<FinancialCacheCondition, Set<Integer>>(31);

		List<String> yearList = timeResolver.getYearList();
		Map<String, Set<Integer>> year2subMonthMapTemp = timeResolver
				.getYear2subMonthMap();

		Map<String, Set<Integer>> month2subDayMapTemp = timeResolver
				.getMonth2subDayMap();
		
		Map<String, Set<Integer>> day2subHourMapTemp = timeResolver
				.getDay2subHourMap();

		// 这段代码对于所有有效的payInterfaceId,生成相应的缓存key
		List<String> prefixKey = getPrefixConditionFromSearchArgs(this.searchArgs);
		// Every pay interface id gets its own copy of every key, so 2 ids and 3 years produce 6
		// year conditions.
		for (String prefix : prefixKey) {
			// 按年的缓存key
			for (String year : yearList)
				this.yearCacheConditions.add(new FinancialCacheCondition(merId,prefix,year));
			// The same Set object from the resolver is stored under each pay interface id's key,
			// so a change through one key shows under all of them.
			for (String year : year2subMonthMapTemp.keySet()) {
				this.year2subMonthMap.put(new FinancialCacheCondition(merId,prefix,year),
						year2subMonthMapTemp.get(year));
			}
			for (String month : month2subDayMapTemp.keySet()) {
				this.month2subDayMap.put(new FinancialCacheCondition(merId,prefix,month),
						month2subDayMapTemp.get(month));
			}
			for (String day : day2subHourMapTemp.keySet()) {
				this.day2subHourMap.put(new FinancialCacheCondition(merId,prefix,day),
						day2subHourMapTemp.get(day));
			}
		}

		// 为每个实时查询条件设置payInterfaceId列表和商家id
		for (FinancialRealTimeCondition condition : this.realTimeConditions) {
			// All real-time conditions share the single prefixKey list instance.
			condition.setPayInterfaceIds(prefixKey);
			condition.setMerId(merId);
		}
		return this;
	}

	private long getEndTime(long endTime){
		long curTime = System.currentTimeMillis();
		// Example: -1 or any time later than now becomes the current milliseconds; an earlier end
		// time is kept as given.
		return endTime == -1 ? curTime : (endTime > curTime ? curTime : endTime);
	}

	/**
	 * 开始时间不能为空
	 * 
	 * @return
	 */
	private long getBeginTime(long beginTime) {
		if (beginTime == -1)
			throw new RuntimeException("beginTime must be set");
		return beginTime; 
	}

	/**
	 * 这里对payInterfaceId进行筛选，获得缓存的前缀条件
	 * 特别说明：如果没有指定pay_interface_id 和pay_interface_id_list，就会加载一个商家下的所有pay_interface_id进行统计；
	 * 				如果指定了pay_interface_id 或者pay_interface_id_list之一或者同时存在，就使用searchArgs中明确的数据
	 * @param searchArgs
	 * @return
	 * @throws Exception
	 */
	public List<String> getPrefixConditionFromSearchArgs(OrderFinancialSearchArgs searchArgs) throws Exception {

		// Merchant-wide loading uses the analyzer's own merId field, not the seller id of the
		// argument passed in.
		String payInterfaceId = searchArgs.getPayInterfaceId();
		List<String> payInterfaceIdList = searchArgs.getPayInterfaceIdList();
		if ((StringUtils.isBlank(payInterfaceId)) && (null == payInterfaceIdList || payInterfaceIdList.size() == 0)) {
			// 如果pay_interface_id为空 而且 pay_interface_id_list 为空，就将这个商家下所有的收款账户id加载进来
			return OrderFinancialUtil.getAllPayInterfaceIds(merId);
		} else {
			// Example: list ["p2", "p1"] with payInterfaceId "p1" gives ["p2", "p1"]; only the
			// single id is checked against the list, so duplicates already inside the list are
			// kept.
			List<String> resultList = new ArrayList<String>();;
			if (null != payInterfaceIdList && payInterfaceIdList.size() > 0)
				resultList.addAll(payInterfaceIdList);
			if (!StringUtils.isBlank(payInterfaceId)) {
				if (!resultList.contains(payInterfaceId))
					resultList.add(payInterfaceId);
			}
			return resultList;
		}
	}
	
	/**
	 * 用于解析begin和end的时间范围
	 * @param begin
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public OrderFinancialTimeResolver getCacheCondition(long begin, long end) throws Exception {
		// Applies the begin-time check and the end-time clamp before building the resolver.
		return new OrderFinancialTimeResolver(getBeginTime(begin), getEndTime(end));
	}

	public List<FinancialRealTimeCondition> getRealTimeConditions() {
		return realTimeConditions;
	}

	public List<FinancialCacheCondition> getYearCacheConditions() {
		return yearCacheConditions;
	}
	
	public List<String> getYearCacheConditionStr() {
		// Reads the list directly, so this throws if doAnalysis has not run yet.
		if (this.yearCacheConditions.size() == 0) {
			return new ArrayList<String>();
		}
		List<String> conditions = new ArrayList<String>(yearCacheConditions.size());
		for (FinancialCacheCondition condition : yearCacheConditions) {
			// Each entry has the form merId:payInterfaceId:year.
			conditions.add(condition.getStrCondition());
		}
		return conditions;
	}

	public Map<FinancialCacheCondition, Set<Integer>> getYear2subMonthMap() {
		return year2subMonthMap;
	}

	public Map<FinancialCacheCondition, Set<Integer>> getMonth2subDayMap() {
		return month2subDayMap;
	}

	public Map<FinancialCacheCondition, Set<Integer>> getDay2subHourMap() {
		return day2subHourMap;
	}

}
