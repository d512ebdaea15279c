/*
 * Holds one month's totals, one per day, in the inherited data array, with day N at slot N-1.
 * sum() takes the month's length from OrderFinancialDateUtil.getMonthDays using the year and month
 * parsed from the condition's time. It adds every cached day and passes the 1-based numbers of
 * days marked -1 to reSumSonByIndexList, which supplies their values without writing them back.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialDateUtil;

/**
 * 用于表示月缓存的数据，一般情况下，这里的key应该是形如201208。 每个下标对应当月的一天
 */
public class MonthFinancialCacheData extends FinancialCacheData {

	/**
	 * Example: if getMonthDays returns 30, days 5 and 30 are -1 and the other days add up to 1200,
	 * the list is [5, 30] and the result is 1200 plus the re-summed values; slot 30 is never read
	 * for that month.
	 */
	@Override
	public long sum() throws Exception {
		long alreadySum = 0;
		List<Integer> indexList = null;
		FinancialCacheCondition conditionTemp = this.getCondition();
		// The condition's time needs at least six digits, or getMonth returns -1 instead of a real
		// month.
		long totalDays = OrderFinancialDateUtil.getMonthDays(
				conditionTemp.getYear(), conditionTemp.getMonth());
		// The bound comes from the month's length, so slots past the last real day are ignored
		// even when they hold values.
		for (int i = 0; i < totalDays; i++) {
			if (data[i] == -1) {
				// Built lazily, so a month with every day cached skips reSumSonByIndexList
				// entirely.
				if (null == indexList)
					indexList = new ArrayList<Integer>();
				// 如果数据没有缓存进来，就在list里面加入相应下标
				indexList.add(i + 1);
			} else {
				// A stored 0 counts as cached and adds nothing; only -1 marks a day for
				// re-summing.
				alreadySum += data[i];
			}
		}
		// Missing days are added after the loop, in one call covering all of them.
		if (null != indexList) {
			// 在缓存里面统计没有缓存进来的数据，然后合并到结果当中
			alreadySum += this.reSumSonByIndexList(indexList);
		}
		return alreadySum;
	}

	/**
	 * setDay_N/getDay_N use slot N-1, so day 1 is index 0, unlike the day class where hour N sits
	 * at slot N; storing -1 marks that day as not cached for sum().
	 */
	public void setDay_1(long count) {
		this.setData(0, count);
	}

	public long getDay_1() {
		return this.getData(0);
	}

	public void setDay_2(long count) {
		this.setData(1, count);
	}

	public long getDay_2() {
		return this.getData(1);
	}

	public void setDay_3(long count) {
		this.setData(2, count);
	}

	public long getDay_3() {
		return this.getData(2);
	}

	public void setDay_4(long count) {
		this.setData(3, count);
	}

	public long getDay_4() {
		return this.getData(3);
	}

	public void setDay_5(long count) {
		this.setData(4, count);
	}

	public long getDay_5() {
		return this.getData(4);
	}

	public void setDay_6(long count) {
		this.setData(5, count);
	}

	public long getDay_6() {
		return this.getData(5);
	}

	public void setDay_7(long count) {
		this.setData(6, count);
	}

	public long getDay_7() {
		return this.getData(6);
	}

	public void setDay_8(long count) {
		this.setData(7, count);
	}

	public long getDay_8() {
		return this.getData(7);
	}

	public void setDay_9(long count) {
		this.setData(8, count);
	}

	public long getDay_9() {
		return this.getData(8);
	}

	public void setDay_10(long count) {
		this.setData(9, count);
	}

	public long getDay_10() {
		return this.getData(9);
	}

	public void setDay_11(long count) {
		this.setData(10, count);
	}

	public long getDay_11() {
		return this.getData(10);
	}

	public void setDay_12(long count) {
		this.setData(11, count);
	}

	public long getDay_12() {
		return this.getData(11);
	}

	public void setDay_13(long count) {
		this.setData(12, count);
	}

	public long getDay_13() {
		return this.getData(12);
	}

	public void setDay_14(long count) {
		this.setData(13, count);
	}

	public long getDay_14() {
		return this.getData(13);
	}

	public void setDay_15(long count) {
		this.setData(14, count);
	}

	public long getDay_15() {
		return this.getData(14);
	}

	public void setDay_16(long count) {
		this.setData(15, count);
	}

	public long getDay_16() {
		return this.getData(15);
	}

	public void setDay_17(long count) {
		this.setData(16, count);
	}

	public long getDay_17() {
		return this.getData(16);
	}

	public void setDay_18(long count) {
		this.setData(17, count);
	}

	public long getDay_18() {
		return this.getData(17);
	}

	public void setDay_19(long count) {
		this.setData(18, count);
	}

	public long getDay_19() {
		return this.getData(18);
	}

	public void setDay_20(long count) {
		this.setData(19, count);
	}

	public long getDay_20() {
		return this.getData(19);
	}

	public void setDay_21(long count) {
		this.setData(20, count);
	}

	public long getDay_21() {
		return this.getData(20);
	}

	public void setDay_22(long count) {
		this.setData(21, count);
	}

	public long getDay_22() {
		return this.getData(21);
	}

	public void setDay_23(long count) {
		this.setData(22, count);
	}

	public long getDay_23() {
		return this.getData(22);
	}

	public void setDay_24(long count) {
		this.setData(23, count);
	}

	public long getDay_24() {
		return this.getData(23);
	}

	public void setDay_25(long count) {
		this.setData(24, count);
	}

	public long getDay_25() {
		return this.getData(24);
	}

	public void setDay_26(long count) {
		this.setData(25, count);
	}

	public long getDay_26() {
		return this.getData(25);
	}

	public void setDay_27(long count) {
		this.setData(26, count);
	}

	public long getDay_27() {
		return this.getData(26);
	}

	public void setDay_28(long count) {
		this.setData(27, count);
	}

	public long getDay_28() {
		return this.getData(27);
	}

	public void setDay_29(long count) {
		this.setData(28, count);
	}

	public long getDay_29() {
		return this.getData(28);
	}

	public void setDay_30(long count) {
		this.setData(29, count);
	}

	public long getDay_30() {
		return this.getData(29);
	}

	/**
	 * Day 31 maps to slot 30, the last slot of the 31-element array.
	 */
	public void setDay_31(long count) {
		this.setData(30, count);
	}

	public long getDay_31() {
		return this.getData(30);
	}
}
