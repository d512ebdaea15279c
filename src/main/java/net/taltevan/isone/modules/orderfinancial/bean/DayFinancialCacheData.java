/*
 * Holds one day's totals, one per hour, in slots 0 to 23 of the inherited data array, and adds
 * them up on request. sum() adds every cached hour and gathers the 1-based numbers of hours marked
 * -1. It passes them to the inherited reSumSonByIndexList, which builds a value for each missing
 * hour from a child condition and returns their total. The hour-named setters and getters read and
 * write the array slots directly.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于表示天缓存的数据，一般情况下，这里的key应该是形如20120825。 每个下标对应当天的一个小时
 */
public class DayFinancialCacheData extends FinancialCacheData {

	/**
	 * Example: if data[3] and data[10] are -1 and the other 22 hours add up to 500, the list
	 * becomes [4, 11] and the result is 500 plus whatever reSumSonByIndexList returns for those
	 * two hours.
	 */
	@Override
	public long sum() throws Exception {
		long alreadySum = 0;
		// The list stays null while every hour is cached, so the re-summing call below is skipped
		// entirely in that case.
		List<Integer> indexList = null;
		FinancialCacheCondition conditionTemp = this.getCondition();
		// Only the first 24 of the 31 inherited slots are read; slots 24 to 30 play no part in a
		// day's sum.
		for (int i = 0; i < 24; i++) {
			if (data[i] == -1) {
				// The list receives i + 1, so slot 0 is passed as hour 1; the numbers handed on
				// are 1-based while the array is 0-based.
				if (null == indexList)
					indexList = new ArrayList<Integer>();
				// 如果数据没有缓存进来，就在list里面加入相应下标
				indexList.add(i + 1);
			} else {
				// A value of 0 counts as cached and adds nothing; only -1 triggers re-summing.
				alreadySum += data[i];
			}
		}
		if (null != indexList) {
			// 在缓存里面统计没有缓存进来的数据，然后合并到结果当中
			alreadySum += this.reSumSonByIndexList(indexList);
		}
		return alreadySum;
	}
	
	/**
	 * Each setHour_N/getHour_N pair uses slot N itself, so hour number and index match here,
	 * unlike the month class where day N lives at slot N-1; storing -1 marks that hour as not
	 * cached for sum().
	 */
	public void setHour_0(long value) {
		this.setData(0, value);
	}

	public long getHour_0() {
		return this.getData(0);
	}

	public void setHour_1(long value) {
		this.setData(1, value);
	}

	public long getHour_1() {
		return this.getData(1);
	}

	public void setHour_2(long value) {
		this.setData(2, value);
	}

	public long getHour_2() {
		return this.getData(2);
	}

	public void setHour_3(long value) {
		this.setData(3, value);
	}

	public long getHour_3() {
		return this.getData(3);
	}

	public void setHour_4(long value) {
		this.setData(4, value);
	}

	public long getHour_4() {
		return this.getData(4);
	}

	public void setHour_5(long value) {
		this.setData(5, value);
	}

	public long getHour_5() {
		return this.getData(5);
	}

	public void setHour_6(long value) {
		this.setData(6, value);
	}

	public long getHour_6() {
		return this.getData(6);
	}

	public void setHour_7(long value) {
		this.setData(7, value);
	}

	public long getHour_7() {
		return this.getData(7);
	}

	public void setHour_8(long value) {
		this.setData(8, value);
	}

	public long getHour_8() {
		return this.getData(8);
	}

	public void setHour_9(long value) {
		this.setData(9, value);
	}

	public long getHour_9() {
		return this.getData(9);
	}

	public void setHour_10(long value) {
		this.setData(10, value);
	}

	public long getHour_10() {
		return this.getData(10);
	}

	public void setHour_11(long value) {
		this.setData(11, value);
	}

	public long getHour_11() {
		return this.getData(11);
	}

	public void setHour_12(long value) {
		this.setData(12, value);
	}

	public long getHour_12() {
		return this.getData(12);
	}

	public void setHour_13(long value) {
		this.setData(13, value);
	}

	public long getHour_13() {
		return this.getData(13);
	}

	public void setHour_14(long value) {
		this.setData(14, value);
	}

	public long getHour_14() {
		return this.getData(14);
	}

	public void setHour_15(long value) {
		this.setData(15, value);
	}

	public long getHour_15() {
		return this.getData(15);
	}

	public void setHour_16(long value) {
		this.setData(16, value);
	}

	public long getHour_16() {
		return this.getData(16);
	}

	public void setHour_17(long value) {
		this.setData(17, value);
	}

	public long getHour_17() {
		return this.getData(17);
	}

	public void setHour_18(long value) {
		this.setData(18, value);
	}

	public long getHour_18() {
		return this.getData(18);
	}

	public void setHour_19(long value) {
		this.setData(19, value);
	}

	public long getHour_19() {
		return this.getData(19);
	}

	public void setHour_20(long value) {
		this.setData(20, value);
	}

	public long getHour_20() {
		return this.getData(20);
	}

	public void setHour_21(long value) {
		this.setData(21, value);
	}

	public long getHour_21() {
		return this.getData(21);
	}

	public void setHour_22(long value) {
		this.setData(22, value);
	}

	public long getHour_22() {
		return this.getData(22);
	}

	public void setHour_23(long value) {
		this.setData(23, value);
	}

	public long getHour_23() {
		return this.getData(23);
	}

}
