/*
 * Maintains per-merchant and platform-wide payment totals cached at three levels: a year object
 * with twelve month slots, a month object with day slots and a day object with twenty-four hour
 * slots. Every slot is read and written by reflection on getter and setter names built from the
 * slot number. Payment records flow through buildCacheData or removeCacheData, which split the pay
 * time and adjust the matching slot at each level, once for the record's merchant and once for the
 * condition returned by OrderFinancialUtil.getHeadMerchantCondition. The doBuild methods instead
 * fill slots from OrderFinancialSearchUtil.sumCacheData over a computed time range, and
 * buildCacheData_quick picks one of them by the length of the condition's time string. A month or
 * year slot holding -1 counts as not yet computed: lookups recompute it and incremental updates
 * leave it alone.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.lang.reflect.Method;
import java.util.Calendar;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.ICacheDataBuilder;
import net.taltevan.isone.modules.orderfinancial.bean.DayFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialCacheCondition;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.isone.modules.orderfinancial.bean.MonthFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.YearFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialDateUtil;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialSearchUtil;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialUtil;
import net.taltevan.isone.modules.queue.IQueueService;

public class CacheDataBuilder implements ICacheDataBuilder {

	/**
	 * Held for the ICacheDataBuilder getters below and injected through the matching setters.
	 */
	private IQueueService addToBuildCacheQueueService;
	private IQueueService addToRemoveCacheQueueService;
	private IQueueService failureCacheQueueService;

	/**
	 * 获取并创建缓存数据(快速创建方式)，按时间条件的长度选择年、月、日或时的创建方式
	 * @param cacheCondition FinancialCacheCondition
	 * @return long
	 * @throws Exception
	 */
	@Override
	public long buildCacheData_quick(FinancialCacheCondition cacheCondition) throws Exception {
		String time = cacheCondition.getTime();
		long sum = 0;
		// The time string's length selects the level: "202403" (six characters) fills only the
		// March slot of the 2024 year cache, and any length other than 4, 6, 8 or 10 is rejected.
		int length = time.length();
		if (length == 4) { // yyyy
			// With false, false all twelve month slots are filled by direct range sums, and no
			// month or day caches are built.
			sum = doBuildYearCacheData(cacheCondition, false, false);
		} else if (length == 6) { // yyyyMM
			sum = doBuildMonthOfYearCacheData(cacheCondition);
		} else if (length == 8) { // yyyyMMdd
			sum = doBuildDayOfMonthCacheData(cacheCondition);
		} else if (length == 10) { // yyyyMMddHH
			// Unlike the day and month paths, the hour path always requeries and never reuses a
			// stored slot.
			sum = doBuildHourOwnerCacheData(cacheCondition);
		} else {
			throw new IllegalArgumentException("Unable to identify time conditions.");
		}
		return sum;
	}

	/**
	 * 制作某月中某天的缓存数据，如缓存数据不存在
	 * @param dayCondition FinancialCacheCondition
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildDayOfMonthCacheData(FinancialCacheCondition dayCondition) throws Exception {
		String sPayInterfaceId = dayCondition.getPayInterfaceId();
		String sMerId = dayCondition.getMerId();
		String sTime = dayCondition.getTime();

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		// 构造月缓存条件
		String sMonthTime = sTime.substring(0, 6);
		// 是获取月缓存数据，用于判断该日的缓存数是否存在
		int iYear = dayCondition.getYear();
		// Calendar months are zero-based, so the 1-based month is shifted here; "20240315" gives
		// year 2024, month 2 (March) and day 15.
		int iMonth = dayCondition.getMonth() - 1;
		int iDay = dayCondition.getDay();

		// The day's total lives in slot getDay_15 of the month cache keyed by the first six
		// characters, here "202403".
		FinancialCacheCondition monthCondition = new FinancialCacheCondition(dayCondition.getMerId(), sPayInterfaceId, sMonthTime);
		MonthFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getMonthCacheData(monthCondition.getStrCondition());

		long sum = -1;
		Method method = null;
		if (cacheData != null) {
			// The getter is resolved by name, so iDay must have a matching getDay_ method on the
			// month bean, or getMethod throws NoSuchMethodException.
			method = cacheData.getClass().getMethod("getDay_" + iDay, (Class[])null);
			// -1 marks a slot never computed; any other value, including 0, is taken as the cached
			// total and returned without a query.
			sum = (Long)method.invoke(cacheData);
			// 获取的数据已存在，直接返回
			if (sum != -1) {
				return sum;
			}
		}
		// inject begin date.
		loadDate(beginCalendar, iYear, iMonth, iDay, 0, 0, 0, 0);
		// inject end date.
		loadDate(endCalendar, iYear, iMonth, iDay, 23, 59, 59, 999);

		// The range runs from 00:00:00.000 to 23:59:59.999 of that day, both ends passed as epoch
		// milliseconds.
		sum = OrderFinancialSearchUtil.sumCacheData(sMerId, sPayInterfaceId,
						   beginCalendar.getTimeInMillis(),
						   endCalendar.getTimeInMillis());
		// 新建缓存对象
		if (cacheData == null) {
			// A missing month cache is created holding only this day's value.
			cacheData = new MonthFinancialCacheData();
			cacheData.setCondition(monthCondition);
		}
		method = cacheData.getClass().getMethod("setDay_" + iDay, long.class);
		method.invoke(cacheData, sum);
		// The whole month object is written back, so the next call for this day finds the value
		// and skips the query.
		IsoneOrderEngine.financialCacheDataService.saveMonthCacheData(cacheData);

		return sum;
	}

	/**
	 * 制作某年中某月的缓存数据，如缓存数据不存在
	 * @param monthCondition FinancialCacheCondition
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildMonthOfYearCacheData(FinancialCacheCondition monthCondition) throws Exception {
		String sPayInterfaceId = monthCondition.getPayInterfaceId();
		String sMerId = monthCondition.getMerId();
		String sTime = monthCondition.getTime();

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		// 构造年缓存条件
		String sYear = sTime.substring(0, 4);
		// 是获取年缓存数据，用于判断该月的缓存数是否存在
		int iYear = Integer.valueOf(sYear);
		// The month stays 1-based here because getMonth_N and getMonthDays take it that way; only
		// the loadDate calls subtract one.
		int iMonth = monthCondition.getMonth();

		FinancialCacheCondition yearCondition = new FinancialCacheCondition(monthCondition.getMerId(), sPayInterfaceId, sYear);
		YearFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getYearCacheData(yearCondition.getStrCondition());

		long sum = -1;
		Method method = null;
		if (cacheData != null) {
			method = cacheData.getClass().getMethod("getMonth_" + iMonth, (Class[])null);
			sum = (Long)method.invoke(cacheData);
			// 判定是否已存在数据
			if (sum != -1) {
				return sum;
			}
		}
		// inject begin date.
		loadDate(beginCalendar, iYear, iMonth - 1, 1, 0, 0, 0, 0);
		// inject end date.
		loadDate(endCalendar, iYear, iMonth - 1,
				OrderFinancialDateUtil.getMonthDays(iYear, iMonth), 23, 59, 59, 999);

		// For "202402" the range is 1 February 00:00:00.000 up to the last day reported by
		// getMonthDays(2024, 2) at 23:59:59.999.
		sum = OrderFinancialSearchUtil.sumCacheData(sMerId, sPayInterfaceId,
						   beginCalendar.getTimeInMillis(),
						   endCalendar.getTimeInMillis());
		// 新建缓存对象
		if (cacheData == null) {
			// A missing year cache is created holding only this month's value.
			cacheData = new YearFinancialCacheData();
			cacheData.setCondition(yearCondition);
		}

		method = cacheData.getClass().getMethod("setMonth_" + iMonth, long.class);
		method.invoke(cacheData, sum);
		IsoneOrderEngine.financialCacheDataService.saveYearCacheData(cacheData);

		return sum;
	}

	/**
	 *根据财务交易记录创建缓存数据
	 *
	 * @param financialRecord FinancialRecord
	 * @throws Exception
	 */
	@Override
	public void buildCacheData(FinancialRecord financialRecord) throws Exception {
		String merId = financialRecord.getSellerId();
		String payInterfaceId = financialRecord.getPayInterfaceId();
		long payMoneyAmount = financialRecord.getPayMoneyAmount();
		// The pay time is formatted as yyyyMMddHHmmss and sliced by position: "20240315142530"
		// yields year "2024", month 3, day 15 and hour 14, so the caches touched are keyed "2024",
		// "202403" and "20240315".
		String sTime = String.valueOf(DateUtil.getStringDate(financialRecord.getLpayTime(), "yyyyMMddHHmmss"));
		String sYear = sTime.substring(0, 4);
		String sMonth = sTime.substring(4, 6);
		String sDay = sTime.substring(6, 8);
		String sHour = sTime.substring(8, 10);
		// Integer.valueOf accepts leading zeros, so "03" becomes 3, matching unpadded accessor
		// names such as getMonth_3.
		int iMonth = Integer.valueOf(sMonth);
		int iDay = Integer.valueOf(sDay);
		int iHour = Integer.valueOf(sHour);

		// Levels are updated year, then month, then day, each saved as it goes; an exception
		// part-way leaves the earlier levels already changed.
		addToYearCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear), iMonth, payMoneyAmount);
		addToMonthCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear + sMonth), iDay, payMoneyAmount);
		addToDayCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear + sMonth + sDay), iHour, payMoneyAmount);
	}

	/**
	 *根据财务交易记录移除缓存数据
	 *
	 * @param financialRecord FinancialRecord
	 * @throws Exception
	 */
	@Override
	public void removeCacheData(FinancialRecord financialRecord) throws Exception {
		String merId = financialRecord.getSellerId();
		String payInterfaceId = financialRecord.getPayInterfaceId();
		long payMoneyAmount = financialRecord.getPayMoneyAmount();
		String sTime = String.valueOf(DateUtil.getStringDate(financialRecord.getLpayTime(), "yyyyMMddHHmmss"));
		String sYear = sTime.substring(0, 4);
		String sMonth = sTime.substring(4, 6);
		String sDay = sTime.substring(6, 8);
		String sHour = sTime.substring(8, 10);
		int iMonth = Integer.valueOf(sMonth);
		int iDay = Integer.valueOf(sDay);
		int iHour = Integer.valueOf(sHour);

		// Subtraction mirrors buildCacheData; the slots return to their prior values only when the
		// same pay time and amount as the earlier add are passed.
		removeFromYearCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear), iMonth, payMoneyAmount);
		removeFromMonthCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear + sMonth), iDay, payMoneyAmount);
		removeFromDayCacheData(new FinancialCacheCondition(merId, payInterfaceId, sYear + sMonth + sDay), iHour, payMoneyAmount);
	}

	/**
	 * 执行更新或移除日缓存操作(同步)
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iHour
	 * @param payMoneyAmount
	 * @param addCacheDate
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void doDayCacheData(FinancialCacheCondition cacheCondition, int iHour, long payMoneyAmount, boolean addCacheDate) throws Exception {
		// A null condition is ignored, which lets the add and remove helpers pass the
		// head-merchant condition without checking it.
		if (null == cacheCondition)
			return;

		DayFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getDayCacheData(cacheCondition.getStrCondition());
		// 若从内存中找不到指定的值，则说明当前时间是第一笔交易，若为减时则直接返回
		if (null == cacheData) {
			// 若为添加动作，则创建缓存对象
			if (addCacheDate) {
				cacheData = new DayFinancialCacheData();
				cacheData.setCondition(cacheCondition);
			} else
				return;
		}
		// The hour slot is adjusted whatever its current value, with no -1 check: adding 500 to a
		// slot holding 1200 stores 1700, removing it stores 700.
		Method getMethod = cacheData.getClass().getMethod("getHour_" + iHour, (Class[])null);
		long sum = (Long)getMethod.invoke(cacheData);
		Method method = cacheData.getClass().getMethod("setHour_" + iHour, long.class);
		method.invoke(cacheData, addCacheDate ? sum + payMoneyAmount : sum - payMoneyAmount);
		// The object is saved after every single-slot change, replacing the stored day cache for
		// this condition.
		IsoneOrderEngine.financialCacheDataService.saveDayCacheData(cacheData);
	}

	/**
	 * 执行更新或移除月缓存操作(同步)
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iDay
	 * @param payMoneyAmount
	 * @param addCacheDate
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void doMonthCacheData(FinancialCacheCondition cacheCondition, int iDay, long payMoneyAmount, boolean addCacheDate) throws Exception {
		if (null == cacheCondition)
			return;

		MonthFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getMonthCacheData(cacheCondition.getStrCondition());
		// 若从内存中找不到指定的值，则说明当前时间是第一笔交易，若为减时则直接返回
		if (null == cacheData) {
			// 若为添加动作，则创建缓存对象
			if (addCacheDate) {
				cacheData = new MonthFinancialCacheData();
				cacheData.setCondition(cacheCondition);
			} else
				return;
		}
		// iDay must match an existing getDay_ method, otherwise getMethod throws before anything
		// is saved.
		Method getMethod = cacheData.getClass().getMethod("getDay_" + iDay, (Class[])null);
		long sum = (Long)getMethod.invoke(cacheData);
		Method method = cacheData.getClass().getMethod("setDay_" + iDay, long.class);
		// An uncomputed slot (-1) is left for the next build to query.
		if (sum != -1)
			method.invoke(cacheData, addCacheDate ? sum + payMoneyAmount : sum - payMoneyAmount);
		// Saved even when the slot was -1 and left untouched, which also persists a month object
		// created just above.
		IsoneOrderEngine.financialCacheDataService.saveMonthCacheData(cacheData);
	}

	/**
	 * 执行更新或移除年缓存操作(同步)
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iMonth
	 * @param payMoneyAmount
	 * @param addCacheDate
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void doYearCacheData(FinancialCacheCondition cacheCondition, int iMonth, long payMoneyAmount, boolean addCacheDate) throws Exception {
		if (null == cacheCondition)
			return;

		YearFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getYearCacheData(cacheCondition.getStrCondition());
		// 若为移除动作且找不到指定的值，则说明当前时间是第一笔交易，直接返回
		if (null == cacheData) {
			// 若为添加动作，则创建缓存对象
			if (addCacheDate) {
				cacheData = new YearFinancialCacheData();
				cacheData.setCondition(cacheCondition);
			} else
				return;
		}

		// iMonth must match an existing getMonth_ method, otherwise getMethod throws before
		// anything is saved.
		Method getMethod = cacheData.getClass().getMethod("getMonth_" + iMonth, (Class[])null);
		long sum = (Long)getMethod.invoke(cacheData);
		Method method = cacheData.getClass().getMethod("setMonth_" + iMonth, long.class);
		// An uncomputed slot (-1) is left for the next build to query.
		if (sum != -1)
			method.invoke(cacheData, addCacheDate ? sum + payMoneyAmount : sum - payMoneyAmount);
		// Saved even when the slot was -1 and left untouched, which also persists a year object
		// created just above.
		IsoneOrderEngine.financialCacheDataService.saveYearCacheData(cacheData);
	}

	/**
	 * 更新日缓存数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iHour
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void addToDayCacheData(FinancialCacheCondition cacheCondition, int iHour, long payMoneyAmount) throws Exception {
		// 执行当前商家日缓存的更新
		doDayCacheData(cacheCondition, iHour, payMoneyAmount, true);
		// 执行总平台的日缓存的更新
		doDayCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iHour, payMoneyAmount, true);
	}

	/**
	 * 增加月缓存数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iDay
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void addToMonthCacheData(FinancialCacheCondition cacheCondition, int iDay, long payMoneyAmount) throws Exception {
		// 执行当前商家月缓存的更新
		doMonthCacheData(cacheCondition, iDay, payMoneyAmount, true);
		// 执行总平台的月缓存的更新
		doMonthCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iDay, payMoneyAmount, true);
	}

	/**
	 * 增加年缓存数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iMonth
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void addToYearCacheData(FinancialCacheCondition cacheCondition, int iMonth, long payMoneyAmount) throws Exception {
		// 执行当前商家年缓存的更新
		doYearCacheData(cacheCondition, iMonth, payMoneyAmount, true);
		// 执行总平台的年缓存的更新
		doYearCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iMonth, payMoneyAmount, true);
	}

	/**
	 * 从日缓存减数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iHour
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void removeFromDayCacheData(FinancialCacheCondition cacheCondition, int iHour, long payMoneyAmount) throws Exception {
		// 执行当前商家日缓存的更新
		doDayCacheData(cacheCondition, iHour, payMoneyAmount, false);
		// 执行总平台的日缓存的更新
		doDayCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iHour, payMoneyAmount, false);
	}

	/**
	 * 从月缓存减数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iDay
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void removeFromMonthCacheData(FinancialCacheCondition cacheCondition, int iDay, long payMoneyAmount) throws Exception {
		// 执行当前商家月缓存的更新
		doMonthCacheData(cacheCondition, iDay, payMoneyAmount, false);
		// 执行总平台的月缓存的更新
		doMonthCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iDay, payMoneyAmount, false);
	}

	/**
	 * 从年缓存减数据
	 * @param cacheCondition FinancialCacheCondition 缓存条件
	 * @param iMonth
	 * @param payMoneyAmount
	 * @throws Exception
	 */
	private void removeFromYearCacheData(FinancialCacheCondition cacheCondition, int iMonth, long payMoneyAmount) throws Exception {
		// 执行当前商家年缓存的更新
		doYearCacheData(cacheCondition, iMonth, payMoneyAmount, false);
		// 执行总平台的年缓存的更新
		doYearCacheData(OrderFinancialUtil.getHeadMerchantCondition(cacheCondition), iMonth, payMoneyAmount, false);
	}

	/**
	 * 初始化日历对象
	 * @param calendar Calendar
	 * @param year int
	 * @param month int
	 * @param day int
	 * @param hour int
	 * @param minute int
	 * @param second int
	 * @param millisecond int
	 * @return Calendar
	 */
	private Calendar loadDate(Calendar calendar, int year, int month, int day,
							   int hour, int minute, int second, int millisecond) {
		// Every field down to milliseconds is overwritten because Calendar.getInstance starts at
		// the current time, and any field left unset would carry that time into the range bounds.
		calendar.set(Calendar.YEAR, year);
		// month is zero-based as Calendar expects, so callers pass the 1-based month minus one.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		// The same calendar is returned; callers ignore the result and read the mutated argument.
		return calendar;
	}

	/**
	 * 制作某日中某时的缓存数据
	 * @param hourCondition FinancialCacheCondition
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildHourOwnerCacheData(FinancialCacheCondition hourCondition) throws Exception {
		String sPayInterfaceId = hourCondition.getPayInterfaceId();
		String sMerId = hourCondition.getMerId();
		String sTime = hourCondition.getTime();
		// For "2024031514" the day cache key is "20240315" and the slot written is setHour_14.
		String sDayTime = sTime.substring(0, 8);

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		int iHour = hourCondition.getHour();
		int iDay = hourCondition.getDay();
		// Shifted to Calendar's zero-based month for loadDate.
		int iMonth = hourCondition.getMonth() - 1;
		int iYear = hourCondition.getYear();

		FinancialCacheCondition dayCondition = new FinancialCacheCondition(hourCondition.getMerId(), sPayInterfaceId, sDayTime);
		DayFinancialCacheData cacheData = IsoneOrderEngine.financialCacheDataService.getDayCacheData(dayCondition.getStrCondition());

		long sum = -1;
		Method method = null;
		// 若无缓存对象则创建之
		if (null == cacheData) {
			// No stored hour value is consulted; a missing day cache is only created so the slot
			// has somewhere to go.
			cacheData = new DayFinancialCacheData();
			cacheData.setCondition(dayCondition);
		}
		// 加载开始时间
		loadDate(beginCalendar, iYear, iMonth, iDay, iHour, 0, 0, 0);
		// The hour range runs from HH:00:00.000 to HH:59:59.999 on that day.
		loadDate(endCalendar, iYear, iMonth, iDay, iHour, 59, 59, 999);
		sum = OrderFinancialSearchUtil.sumCacheData(sMerId, sPayInterfaceId, beginCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
		method = cacheData.getClass().getMethod("setHour_" + iHour, long.class);
		method.invoke(cacheData, sum);
		// Saving replaces the stored day cache with this object, whose other hour slots are
		// unchanged.
		IsoneOrderEngine.financialCacheDataService.saveDayCacheData(cacheData);

		return sum;
	}


	/**
	 * 制作某日的缓存数据
	 * @param dayCondition FinancialCacheCondition
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildDayCacheData(FinancialCacheCondition dayCondition) throws Exception {
		String sPayInterfaceId = dayCondition.getPayInterfaceId();
		String merId = dayCondition.getMerId();
		String sTime = dayCondition.getTime();
		// The date is parsed from the time string by position rather than through the condition's
		// getters, so the time must start with yyyyMMdd.
		String sYear = sTime.substring(0, 4);
		String sMonth = sTime.substring(4, 6);
		String sDay = sTime.substring(6, 8);

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		int iDay = Integer.valueOf(sDay);
		int iMonth = Integer.valueOf(sMonth) - 1;
		int iYear = Integer.valueOf(sYear);

		long sum = -1;
		long total = 0;
		Method method = null;
		// 新建缓存对象
		DayFinancialCacheData cacheData = new DayFinancialCacheData();
		cacheData.setCondition(dayCondition);
		// 创建交易时间数据
		for (int i = 0; i <= 23; i++) {
			loadDate(beginCalendar, iYear, iMonth, iDay, i, 0, 0, 0);
			loadDate(endCalendar, iYear, iMonth, iDay, i, 59, 59, 999);
			sum = OrderFinancialSearchUtil.sumCacheData(merId, sPayInterfaceId, beginCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
			method = cacheData.getClass().getMethod("setHour_" + i, long.class);
			method.invoke(cacheData, sum);
			total += sum;
		}
		IsoneOrderEngine.financialCacheDataService.saveDayCacheData(cacheData);

		// The value returned is the total of all hours of the day.
		return total;
	}

	/**
	 * 制作某月的缓存数据
	 * @param monthCondition FinancialCacheCondition
	 * @param buildDays boolean 是否构造日缓存
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildMonthCacheData(FinancialCacheCondition monthCondition, boolean buildDays) throws Exception {
		String sPayInterfaceId = monthCondition.getPayInterfaceId();
		String sMerId = monthCondition.getMerId();
		String sTime = monthCondition.getTime();

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		int iMonth = monthCondition.getMonth();
		int iYear = monthCondition.getYear();

		// getMonthDays takes the 1-based month, and the loop covers day 1 to the count it reports.
		int lTotalMonthDays = OrderFinancialDateUtil.getMonthDays(iYear, iMonth);

		long sum = -1;
		long total = 0;
		Method method = null;
		MonthFinancialCacheData cacheData = new MonthFinancialCacheData();
		// With buildDays the day condition's time is sTime followed by getDecadeStr(i), and
		// doBuildDayCacheData reads the day from characters 6 to 8, so sTime must be the
		// six-character yyyyMM form.
		cacheData.setCondition(monthCondition);
		// 创建交易时间数据
		for (int i = 1; i <= lTotalMonthDays; i++) {
			// 若标识要创建日缓存数据,则制作日数据
			if (buildDays)
				sum = doBuildDayCacheData(new FinancialCacheCondition(monthCondition.getMerId(),
										monthCondition.getPayInterfaceId(), sTime + OrderFinancialDateUtil.getDecadeStr(i)));
			else {
				// 直接按日统计
				// inject begin date.
				loadDate(beginCalendar, iYear, iMonth - 1, i, 0, 0, 0, 0);
				// inject end date.
				loadDate(endCalendar, iYear, iMonth - 1, i, 23, 59, 59, 999);

				// The direct path sums day i from 00:00:00.000 to 23:59:59.999 without creating a
				// day cache.
				sum = OrderFinancialSearchUtil.sumCacheData(sMerId, sPayInterfaceId,
								   beginCalendar.getTimeInMillis(),
								   endCalendar.getTimeInMillis());
			}
			// Either way the day total lands in setDay_i, so the month cache is complete whether
			// or not day caches were built.
			method = cacheData.getClass().getMethod("setDay_" + i, long.class);
			method.invoke(cacheData, sum);
			total += sum;
		}
		// A fresh month object replaces any stored one, so every day slot is overwritten.
		IsoneOrderEngine.financialCacheDataService.saveMonthCacheData(cacheData);

		// The value returned is the total of all days of the month.
		return total;
	}

	/**
	 * 制作某年的缓存数据
	 * @param yearCondition FinancialCacheCondition
	 * @param buildMonths boolean 是否构造月缓存
	 * @param buildDays boolean 是否构造日缓存
	 * @throws Exception
	 * @return long
	 */
	@SuppressWarnings("unchecked")
	public long doBuildYearCacheData(FinancialCacheCondition yearCondition, boolean buildMonths, boolean buildDays) throws Exception {
		String sPayInterfaceId = yearCondition.getPayInterfaceId();
		String sMerId = yearCondition.getMerId();
		String sYear = yearCondition.getTime();

		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		// The whole time string is parsed as the year, so the condition must carry exactly yyyy.
		int iYear = Integer.valueOf(sYear);
		long sum = -1;
		long total = 0;
		// 创建年缓存对象
		YearFinancialCacheData cacheData = new YearFinancialCacheData();
		cacheData.setCondition(yearCondition);
		Method method = null;
		// 创建交易时间数据
		for (int i = 1; i <= 12; i++) {
			// 若不构造月缓存，则按月直接统计，否则创建月度数据
			if (!buildMonths) {
				// inject begin date.
				loadDate(beginCalendar, iYear, i - 1, 1, 0, 0, 0, 0);
				// inject end date.
				loadDate(endCalendar, iYear, i - 1,
						OrderFinancialDateUtil.getMonthDays(iYear, i), 23, 59, 59, 999);

				// Direct mode sums each calendar month from day 1 to its last day; buildDays has
				// no effect here because no month caches are built.
				sum = OrderFinancialSearchUtil.sumCacheData(sMerId, sPayInterfaceId,
								   beginCalendar.getTimeInMillis(),
								   endCalendar.getTimeInMillis());
			} else
				sum = doBuildMonthCacheData(new FinancialCacheCondition(yearCondition.getMerId(),
									yearCondition.getPayInterfaceId(),
									yearCondition.getTime() + OrderFinancialDateUtil.getDecadeStr(i)), buildDays);

			// With buildMonths each month total comes from doBuildMonthCacheData, which saves its
			// own month cache and, when buildDays is set, a day cache per day, costing one query
			// per hour of the year.
			method = cacheData.getClass().getMethod("setMonth_" + i, long.class);
			method.invoke(cacheData, sum);
			total += sum;
		}
		// Saved once after the loop, so an exception in any month leaves the year cache unsaved
		// while month caches built earlier are already stored.
		IsoneOrderEngine.financialCacheDataService.saveYearCacheData(cacheData);

		// The value returned is the total of all months of the year.
		return total;
	}

	@Override
	public IQueueService getAddToBuildCacheQueueService() {
		return addToBuildCacheQueueService;
	}

	public void setAddToBuildCacheQueueService(IQueueService addToBuildCacheQueueService) {
		this.addToBuildCacheQueueService = addToBuildCacheQueueService;
	}

	@Override
	public IQueueService getAddToRemoveCacheQueueService() {
		return addToRemoveCacheQueueService;
	}

	public void setAddToRemoveCacheQueueService(IQueueService addToRemoveCacheQueueService) {
		this.addToRemoveCacheQueueService = addToRemoveCacheQueueService;
	}

	@Override
	public IQueueService getFailureCacheQueueService() {
		return failureCacheQueueService;
	}

	public void setFailureCacheQueueService(IQueueService failureCacheQueueService) {
		this.failureCacheQueueService = failureCacheQueueService;
	}

}
