/*
 * Splits a millisecond interval into the largest whole calendar buckets it contains, plus the
 * leftover sub-hour slices at its edges. The constructor stores the bounds and sets two Calendars
 * (default time zone) to them. analysisTimeCondition then fills the whole years strictly inside,
 * then the whole months, days and hours not already covered, each as a concatenated date string.
 * It also mirrors the months, days and hours into maps from the parent key to the child numbers.
 * The edge pieces become FinancialRealTimeCondition ranges. Because analysisTimeCondition moves
 * both Calendars and appends to the lists, run it once per instance, after construction and before
 * any getter is read.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialDateUtil;

/**
 * 这个类将时间解析出 年、月、日、小时，看看有多少组成
 */
public class OrderFinancialTimeResolver {

    /**
     * 结束时间，毫秒
     */
    long endTime = -1;

    /**
     * 开始时间，毫秒
     */
    long beginTime = -1;

    /**
     * Both calendars start at "now" and are overwritten by the constructor; analysisTimeCondition
     * later moves their time-of-day fields to build the edge ranges.
     */
    Calendar beginCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();

    /**
     * 开始时间和结束时间之间，整年列表
     */
    List<String> yearList = new ArrayList<String>(10);

    /**
     * 开始时间和结束时间之间，除去年,整月列表
     */
    List<String> monthList = new ArrayList<String>(12);

    /**
     * 开始时间和结束时间之间，除去年、月,整天列表
     */
    List<String> dayList = new ArrayList<String>(31);

    /**
     * 开始时间和结束时间之间，除去年、月、日,整小时列表
     */
    List<String> hourList = new ArrayList<String>(24);

    /**
     * key:  年， value: 月
     */
    Map<String, Set<Integer>> year2subMonthMap = new ConcurrentHashMapExt<String, Set<Integer>>(10);

    /**
     * key:  年| 月， value: 日
     */
    Map<String, Set<Integer>> month2subDayMap = new ConcurrentHashMapExt<String, Set<Integer>>(12);

    /**
     * key:  年| 月 |日， value: 小时
     */
    Map<String, Set<Integer>> day2subHourMap = new ConcurrentHashMapExt<String, Set<Integer>>(31);

    /**
     * 给两个时间点，去除整小时之外剩余的时间片
     */
    List<FinancialRealTimeCondition> realTimeConditionList = new ArrayList<FinancialRealTimeCondition>(2);



    /**
     * @param beginTime  开始时间
     * @param endTime    结束时间
     */
    public OrderFinancialTimeResolver(long beginTime,long endTime){

         this.beginTime = beginTime;
         this.endTime  = endTime;
         this.beginCalendar.setTimeInMillis(beginTime);
         this.endCalendar.setTimeInMillis(endTime);

    }


    /**
     * Delegates formatting of month, day and hour numbers so every key piece is built the same
     * way.
     */
    private String getDecadeStr(int number){
        return OrderFinancialDateUtil.getDecadeStr(number);

    }

    /**
     * Works top down, from years to months to days to hours, so a period already taken at a
     * coarser level is not listed again at a finer one. Example: begin 2013-02-10 08:30 and end
     * 2013-02-12 05:15 give no years or months, and day 11. It gives hours 9 to 23 of the 10th and
     * hours 0 to 4 of the 12th. The edge ranges are 08:30 to 08:59:59.999 and 05:00:00.000 to
     * 05:15.
     */
    public void analysisTimeCondition(){

        int beginYear = beginCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero based, so 1 is added to get 1 to 12; every later month loop and
        // getMonthDays use this 1-based value.
        int beginMonth = beginCalendar.get(Calendar.MONTH) + 1;
        int beginDay = beginCalendar.get(Calendar.DATE);
        int beginHour = beginCalendar.get(Calendar.HOUR_OF_DAY);

        int endYear = endCalendar.get(Calendar.YEAR);
        int endMonth = endCalendar.get(Calendar.MONTH) + 1;
        int endDay = endCalendar.get(Calendar.DATE);
        int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);

        String sBeginYear = String.valueOf(beginYear);
        String sBeginMonth = getDecadeStr(beginMonth);
        String sBeginDay = getDecadeStr(beginDay);

        String sEndYear = String.valueOf(endYear);
        String sEndMonth = getDecadeStr(endMonth);
        String sEndDay = getDecadeStr(endDay);

        // This is the difference in calendar years, not elapsed time: 2013-12-31 to 2014-01-01
        // gives 1.
        int year = endYear - beginYear;

        //处理年
        //如果时间跨年大于一年，那么处除去首尾之后的年取出，即是整年。可以直接去数据库取出
        if (year > 1) {
            // Only years strictly between the two ends are whole; 2011 to 2014 adds 2012 and 2013.
            for (int i = beginYear + 1; endYear > i; i++) {
                yearList.add(String.valueOf(i));
            }
        }
        //处理月
        //如果时间跨年
        if (year > 0) {
            //如果开始时间不是12月，那么从这一年的最后一个月往前推算，推到开始月份为止，即是整月。可以直接去数据库取出
            if (beginMonth != 12) {
                // Walks down from December to the month after beginMonth, so the begin month
                // itself is left for the day level.
                for (int i = 12; i > beginMonth; i--) {
                    monthList.add(sBeginYear + getDecadeStr(i));
                    addToMap(year2subMonthMap, sBeginYear, i);
                }
            }
            //如果结束时间不是1月，那么从这一年的第一个月往前推算，推到结束月份，即为整月
            if (endMonth != 0) {
                // Months 1 to endMonth-1 of the end year are whole; with endMonth 1 the loop adds
                // nothing.
                for (int i = 1; i < endMonth; i++) {
                    monthList.add(sEndYear + getDecadeStr(i));
                    addToMap(year2subMonthMap, sEndYear, i);
                }
            }

        } else {//开始时间和结束时间在同一年的情况下
            //那么从开始时间的下个月到结束时间的上个月，即为整月。可以直接去数据库取出
            for (int i = beginMonth + 1; i < endMonth; i++) {
                // Same year, so sEndYear equals sBeginYear; begin month 3 and end month 6 give
                // months 4 and 5.
                monthList.add(sEndYear + getDecadeStr(i));
                addToMap(year2subMonthMap, sEndYear, i);
            }
        }


        //处理日
        if (year == 0 && beginMonth == endMonth) {//统计同年同月
            //算同月之间的整天
            for (int i = beginDay + 1; i < endDay; i++) {
                // Same year and month, so only days strictly between beginDay and endDay are
                // whole; 10 and 12 give 11 only.
                dayList.add(sEndYear + sEndMonth + getDecadeStr(i));
                addToMap(month2subDayMap, sEndYear + sEndMonth, i);
            }
        }
        //不是同年同月
        else {
            // Length of the begin month, so the begin month's tail runs through its last day;
            // getMonthDays is given the 1-based month.
            int beginTotalDay = OrderFinancialDateUtil.getMonthDays(beginYear, beginMonth);
            //算开始时间当月剩余的日子
            for (int i = beginDay + 1; i <= beginTotalDay; i++) {
                dayList.add(sBeginYear + sBeginMonth + getDecadeStr(i));
                addToMap(month2subDayMap, sBeginYear + sBeginMonth, i);
            }
            //算结束时间月份之前的日子
            for (int i = 1; i < endDay; i++) {
                // Days 1 to endDay-1 of the end month; months lying between the two ends are
                // already in monthList.
                dayList.add(sEndYear + sEndMonth + getDecadeStr(i));
                addToMap(month2subDayMap, sEndYear + sEndMonth, i);
            }
        }


        //定义精确到小时的时间条件
        //处理小时
        if (year == 0 && beginMonth == endMonth && beginDay == endDay) {
            //同年同月同日
            int eHourIndex;
            //去头尾的整小时
            for (eHourIndex = beginHour + 1; eHourIndex < endHour; eHourIndex++) {
                // Same day, so hours strictly between the begin and end hours are whole.
                hourList.add(sEndYear + sEndMonth + sEndDay + getDecadeStr(eHourIndex));
                addToMap(day2subHourMap, sEndYear + sEndMonth + sEndDay, eHourIndex);
            }

            // Both ends fall in one hour, so no whole hour exists and the full interval is the
            // single edge range.
            if (beginHour == endHour) {
                realTimeConditionList.add(buildRealTimeCondition(beginTime, endTime));
            } else {
                //生成开始时间的时间条件
                loadHour(beginCalendar, beginHour, 59, 59, 999);
                // beginCalendar now holds the last millisecond of the begin hour, which closes the
                // first edge range.
                realTimeConditionList.add(buildRealTimeCondition(beginTime, beginCalendar.getTimeInMillis()));
                //算尾小时
                //设置到尾小时
                loadHour(endCalendar, eHourIndex, 0, 0, 0);
                // After the loop eHourIndex equals endHour, so endCalendar holds the start of the
                // end hour and the second range runs from there to endTime.
                realTimeConditionList.add(buildRealTimeCondition(endCalendar.getTimeInMillis(), endTime));
            }
        } else {

            // Different days: hours after beginHour up to 23 on the begin day are whole. When the
            // loop ends, bHourIndex equals beginHour.
            int bHourIndex;
            //算开始时间当天的小时
            for (bHourIndex = 23; bHourIndex > beginHour; bHourIndex--) {
                hourList.add(sBeginYear + sBeginMonth + sBeginDay + getDecadeStr(bHourIndex));
                addToMap(day2subHourMap, sBeginYear + sBeginMonth + sBeginDay, bHourIndex);
            }
            //生成开始时间的时间条件
            loadHour(beginCalendar, bHourIndex, 59, 59, 999);
            // First edge range runs from beginTime to the last millisecond of the begin hour, e.g.
            // 08:30 to 08:59:59.999.
            realTimeConditionList.add(buildRealTimeCondition(beginTime, beginCalendar.getTimeInMillis()));

            int eHourIndex;
            //算结束时间当天之前的整小时
            for (eHourIndex = 0; eHourIndex < endHour; eHourIndex++) {
                // Hours 0 to endHour-1 on the end day are whole; an endHour of 0 adds none.
                hourList.add(sEndYear + sEndMonth + sEndDay + getDecadeStr(eHourIndex));
                addToMap(day2subHourMap, sEndYear + sEndMonth + sEndDay, eHourIndex);
            }
            //算尾小时
            //设置到尾小时
            loadHour(endCalendar, eHourIndex, 0, 0, 0);
            // Second edge range runs from the top of endHour on the end day to endTime, e.g.
            // 05:00:00.000 to 05:15.
            realTimeConditionList.add(buildRealTimeCondition(endCalendar.getTimeInMillis(), endTime));
        }


    }


    /**
     * Collects child numbers under a parent key, creating a set on first use. Repeated values
     * collapse because the value is a Set. The put stores a new set and re-stores an existing one.
     */
    public void addToMap(Map<String, Set<Integer>> key2ListMap, String addKey, int addValue) {

        Set<Integer> valueList = key2ListMap.get(addKey);
        if (null == valueList) {
            valueList = new HashSet<Integer>(31);
        }
        valueList.add(addValue);
        key2ListMap.put(addKey, valueList);

    }


    /**
     * month goes straight into Calendar.MONTH, so it must be zero based, unlike the 1-based months
     * used in analysisTimeCondition.
     */
    private Calendar loadDate(Calendar calendar, int year, int month, int day, int hour, int minute, int second, int millisecond) {

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);

        return calendar;
    }

    /**
     * Changes only the time of day, so the resulting instant stays on the Calendar's current date.
     */
    private Calendar loadHour(Calendar calendar, int hour, int minute, int second, int millisecond) {


        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);

        return calendar;
    }

    /**
     * 生成一个实时查询条件
     */
    private FinancialRealTimeCondition buildRealTimeCondition(long beginTime, long endTime) {

        FinancialRealTimeCondition realTimeCondition = new FinancialRealTimeCondition();
        realTimeCondition.setBeginTime(beginTime);
        realTimeCondition.setEndTime(endTime);
        return realTimeCondition;
    }


    /**
     * Demo run from a February 2013 start (other fields taken from now) to the current moment. It
     * prints each bucket list, the edge ranges and both bounds.
     */
    public static void main(String[] args) {

        Calendar bc = Calendar.getInstance();
         bc.set(Calendar.YEAR,2013);
         bc.set(Calendar.MONTH,1);
        bc.set(Calendar.HOUR_OF_DAY,0);
        bc.set(Calendar.MINUTE,0);
        bc.set(Calendar.MILLISECOND,0);
        long begTime = bc.getTimeInMillis();

        bc.setTimeInMillis(System.currentTimeMillis());
        long endTime =  bc.getTimeInMillis();
        OrderFinancialTimeResolver condition = new OrderFinancialTimeResolver(begTime,endTime);
               condition.analysisTimeCondition();
        for(String year : condition.getYearList()){
            System.out.println(year);
        }
        System.out.println(" end year =============================");
        for(String year : condition.getMonthList()){
            System.out.println(year);
        }
        System.out.println(" end month  =============================");
        for(String year : condition.getDayList()){
            System.out.println(year);
        }
        System.out.println(" end day  =============================");
        for(String year : condition.getHourList()){
            System.out.println(year);
        }
        System.out.println(" end hour  =============================");
        for(FinancialRealTimeCondition condition1 : condition.getRealTimeConditionList()){
            System.out.println(DateUtil.getStringDate(condition1.getBeginTime(),"yyyy-MM-dd HH:mm:ss")  + " -- " + DateUtil.getStringDate(condition1.getEndTime(),"yyyy-MM-dd HH:mm:ss"));
        }
        System.out.println(" end FinancialRealTimeCondition  =============================");

        System.out.println("起始时间 =="+ DateUtil.getStringDate(begTime,"yyyy-MM-dd HH:mm:ss"));
        System.out.println("结束时间 =="+ DateUtil.getStringDate(endTime,"yyyy-MM-dd HH:mm:ss"));
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<String> getYearList() {
        return yearList;
    }

    public List<String> getMonthList() {
        return monthList;
    }

    public List<String> getDayList() {
        return dayList;
    }

    public List<String> getHourList() {
        return hourList;
    }

    public List<FinancialRealTimeCondition> getRealTimeConditionList() {
        return realTimeConditionList;
    }

    public Map<String, Set<Integer>> getYear2subMonthMap() {
        return year2subMonthMap;
    }

    public Map<String, Set<Integer>> getMonth2subDayMap() {
        return month2subDayMap;
    }

    public Map<String, Set<Integer>> getDay2subHourMap() {
        return day2subHourMap;
    }
}
