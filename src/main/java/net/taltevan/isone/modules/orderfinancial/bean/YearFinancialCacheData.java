/*
 * Holds twelve monthly totals for one year and sums them, recomputing months that have no value.
 * Each month_N getter and setter pair reads or writes slot N-1 of the inherited data array through
 * getData and setData. sum adds the filled slots and hands the month numbers of missing slots to
 * reSumSonByIndexList.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 年统计情况数据缓存类
 */
public class YearFinancialCacheData extends FinancialCacheData{

    /**
     * A slot equal to -1 marks a month without a value, and those 1-based month numbers are
     * gathered for one reSumSonByIndexList call. Example: -1 only in slots 2 and 6 gives indexList
     * [3, 7], and the result is added to the sum of the other ten slots. With no -1 the list stays
     * null and no recompute call is made.
     */
    @Override
    public long sum() throws Exception {

        long alreadySum = 0;
        List<Integer> indexList = null;
        for(int i =0 ; i< 12; i ++){
            if(data[i] == -1){
                if(null == indexList){
                    indexList = new ArrayList<Integer>();
                }
                indexList.add(i+1);
            }else{
                alreadySum += data[i];
            }
        }
        if(null != indexList){
            alreadySum += reSumSonByIndexList(indexList);
        }
        return alreadySum;

    }

   /**
    * Month N maps to index N-1, so setMonth_1 writes slot 0 and setMonth_12 writes slot 11.
    */
   public void setMonth_1 (long  value) {
		setData(0, value);
	}
	
	public long getMonth_1 () {
		return getData(0);
	}
	
	public void setMonth_2 (long  value) {
		setData(1, value);
	}
	
	public long getMonth_2 () {
		return getData(1);
	}
	
	public void setMonth_3 (long  value) {
		setData(2, value);
	}
	
	public long getMonth_3 () {
		return getData(2);
	}
	
	public void setMonth_4 (long  value) {
		setData(3, value);
	}
	
	public long getMonth_4 () {
		return getData(3);
	}
	
	public void setMonth_5 (long  value) {
		setData(4, value);
	}
	
	public long getMonth_5 () {
		return getData(4);
	}
	
	public void setMonth_6 (long  value) {
		setData(5, value);
	}
	
	public long getMonth_6 () {
		return getData(5);
	}
	
	public void setMonth_7 (long  value) {
		setData(6, value);
	}
	
	public long getMonth_7 () {
		return getData(6);
	}
	
	public void setMonth_8 (long  value) {
		setData(7, value);
	}
	
	public long getMonth_8 () {
		return getData(7);
	}
	
	public void setMonth_9 (long  value) {
		setData(8, value);
	}
	
	public long getMonth_9 () {
		return getData(8);
	}
	
	public void setMonth_10 (long  value) {
		setData(9, value);
	}
	
	public long getMonth_10 () {
		return getData(9);
	}
	
	public void setMonth_11 (long  value) {
		setData(10, value);
	}
	
	public long getMonth_11 () {
		return getData(10);
	}
	
	public void setMonth_12 (long  value) {
		setData(11, value);
	}
	
	public long getMonth_12 () {
		return getData(11);
	}


}
