/*
 * Base type for cached totals: a condition naming the entry, a 31-slot long array of sub-period
 * values and a version number. Subclasses supply sum(). reSumSonByIndexList fills in missing slots
 * by asking IsoneOrderEngine.financialCacheDataBuilder for each child condition and does not write
 * those values back here.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.List;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialDateUtil;

/**
 * 缓存数据部分
 */
public abstract class FinancialCacheData {

	private FinancialCacheCondition condition;
	/**
	 * 31 slots fit the longest month; all start at 0, so a slot counts as cached unless set to -1.
	 */
	protected long[] data = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private long versionId;

	public FinancialCacheData() {

	}

	public abstract long sum() throws Exception;

	/**
	 * 如果有一些元素没有缓存进来，需要在程序中重新进行一次统计，结果不存到缓存
	 * @param indexList
	 * @return
	 * @throws Exception 
	 */
	public long reSumSonByIndexList(List<Integer> indexList) throws Exception {
		long sum = 0;
		if (null != indexList) {
			String payInterfaceId = this.getCondition().getPayInterfaceId();
			String curTime = this.getCondition().getTime();
			String merId = this.getCondition().getMerId();
			// Each index gets its own child condition: same merchant and pay interface, time
			// extended by OrderFinancialDateUtil.getDecadeStr(index); a null list returns 0.
			for (int index : indexList) {
				sum += IsoneOrderEngine.financialCacheDataBuilder.buildCacheData_quick(new FinancialCacheCondition(merId,payInterfaceId,
						curTime + OrderFinancialDateUtil.getDecadeStr(index)));
			}
		}
		return sum;
	}

	public FinancialCacheCondition getCondition() {
		return condition;
	}
	public void setCondition(FinancialCacheCondition condition) {
		this.condition = condition;
	}

	// data[0]从0开始

	public long[] getData() {
		// Returns the live array, so writes by the caller change this object.
		return data;
	}

	public void setData(int index, long value) {
		this.data[index] = value;
	}

	public long getData(int index) {
		return data[index];
	}

	public long getVersionId() {
		return versionId;
	}

	public void setVersionId(long versionId) {
		this.versionId = versionId;
	}

}
