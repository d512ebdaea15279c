/*
 * Decides whether a member-grade business rule applies to one user and, when it does, moves the
 * user into the rule's target group. match runs matchRule, which checks the rule's time window and
 * requires the user's current c_101_group to equal operation.levelDown. It then picks one of three
 * tests by condition.offerType; on success match stores the rule in matchBusinessRule and doWith
 * calls the member service with operation.levelUp. The tests sum order amounts or account-log
 * transaction amounts found through the full-text search engine and compare the sum against the
 * rule's valueDown..valueUp bounds scaled by 100. Outcome texts and errors are written to msg
 * rather than thrown.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class MemberGradeRuleMatch implements IRuleMatch {
    private String merchantId;
    private String userId;
    /**
     * Last outcome text; every step that runs overwrites it, so it reflects whichever of
     * matchRule, getUserLevel or doWith wrote last.
     */
    private String msg = "";
    /**
     * Rules that passed matchRule on this instance, in the order match saw them; it keeps growing
     * across calls and getMatchBusinessRule hands out the list itself.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<>();

    public MemberGradeRuleMatch(String merchantId, String userId) {
        this.merchantId = merchantId;
        this.userId = userId;
    }


    /**
     * 执行匹配规则
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean flag = false;
        //验证是否满足规则
        if (this.matchRule(rule)) {
            // Once matchRule passes, the rule is recorded before doWith runs, and match returns
            // true even if doWith fails; the upgrade outcome shows only in msg.
            try {
                matchBusinessRule.add(rule);
                doWith(rule);//执行规则的方法
            } catch (Exception e) {
                msg = "\u7cfb\u7edf\u5f02\u5e38!";
                e.printStackTrace();
            }
            return true;
        }
        return flag;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule(){
        return matchBusinessRule;
    }

    /**
     * 执行规则的方法
     *
     * @param rule
     */
    private void doWith(JSONObject rule) {
        //具体的规则逻辑
        JSONObject operation = null;
        try {
            // A missing operation object makes optJSONObject return null, so the next line throws
            // and the catch stores the generic error message.
            operation = rule.optJSONObject("operation");
            String levelUp = operation.optString("levelUp");
            // Moves the user's c_101 group to levelUp; result code "1" maps to SUCCESS, while "2"
            // and any other code map to the two other message texts.
            String result = IsoneModulesEngine.memberService.updateMemberGroup(userId, "c_101", levelUp);
            if ("1".equals(result)) {
                msg = "SUCCESS";
            } else if ("2".equals(result)) {
                msg = "\u4f60\u5df2\u7ecf\u5347\u7ea7\u5230\u4e86\u6b64\u7b49\u7ea7\u65e0\u9700\u5728\u5347\u7ea7\u4e86\uff01";
            } else {
                msg = "\u7cfb\u7edf\u5347\u7ea7\u5f02\u5e38\uff01";
            }
        } catch (Exception e) {
            msg = "\u7cfb\u7edf\u5f02\u5e38!";
            e.printStackTrace();
        }
    }


    /**
     * 获取会员等级
     *
     * @param userId
     * @return
     */
    private String getUserLevel(String userId) {
        String userLevel = "";
        try {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            // getJSONObject throws when memberGroups is absent; the catch then returns userLevel
            // at its initial value and records the error message.
            JSONObject memberGroups = jUser.getJSONObject("memberGroups");
            if (memberGroups != null) {
                // A memberGroups without c_101_group gives a null group, so the next line throws
                // and is handled by the same catch.
                JSONObject group = memberGroups.optJSONObject("c_101_group");
                userLevel = group.optString("groupId");
            }
        } catch (Exception e) {
            msg = "\u7cfb\u7edf\u5f02\u5e38!";
            e.printStackTrace();
        }
        return userLevel;
    }

    /**
     * 验证用户是否满足规则
     *
     * @param rule
     * @return
     */
    private boolean matchRule(JSONObject rule) {
        boolean flag = false;//返回结果
        //解析规则
        try {
            // getJSONObject throws when the rule has no condition; the outer catch sets msg and
            // matchRule returns false.
            JSONObject condition = rule.getJSONObject("condition");
            long beginTime = rule.optLong("beginTime");
            // optLong yields 0 for a missing beginTime or endTime, so a rule without endTime fails
            // the window check and is reported as expired.
            long overTime = rule.optLong("endTime");
            String offerType = condition.optString("offerType");
            int valueUp = condition.optInt("valueUp");
            int valueDown = condition.optInt("valueDown");
            JSONObject operation = rule.optJSONObject("operation");
            // A missing operation makes this line throw, which ends in the outer catch and a false
            // result.
            String levelUp = operation.optString("levelUp");
            String levelDown = operation.optString("levelDown");
            //获取用户当前的等级，验证当前等级与规则中是否一致
            String userLevel = getUserLevel(userId);
            long now = System.currentTimeMillis();
            //在规则的生效时间内
            if (beginTime <= now && now < overTime) {
                //offerType = 0 代表是购买的订单金额
                if ("0".equals(offerType)) {
                    //最主要的就是判断升降级了，只有在需要升级和降级时才需要进行判断
                    if (levelDown.equals(userLevel)) {
                        int time = condition.optInt("time");
                        String dateType = condition.optString("dateType");
                        String selectType = condition.optString("selectType");
                        return judgeOrderAndGrade(userId, time, dateType, selectType, valueDown, valueUp);
                    } else {
                        return false;
                    }
                }
                //offerType = 1 代表的是会员消耗积分
                else if ("1".equals(offerType)) {
                    if (levelDown.equals(userLevel)) {
                        return memberConsumeIntegral(valueUp, valueDown);
                    } else {
                        return false;
                    }
                }
                //offerType = 2 代表的是当会员等级发生变化时
                else if ("2".equals(offerType)) {
                    if (levelDown.equals(userLevel)) {
                        int time = condition.optInt("time");
                        String dateType = condition.optString("dateType");
                        String selectType = condition.optString("selectType");
                        return judgeUserGradeChanged(userId, time, dateType, selectType, valueDown, valueUp);
                    } else {
                        return false;
                    }
                }
            } else {
                msg = "\u89c4\u5219\u5df2\u8fc7\u671f!";
            }
        } catch (Exception e) {
            msg = "\u7cfb\u7edf\u5f02\u5e38!";
            System.out.println("MemberGradeRuleMatch matchRule error:" + e.getMessage());
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * 从第一单签收订单开始的时间段内，按订单金额或积分判断是否在规则区间内
     * 注意比较前区间值都需要*100
     *
     * @param userId
     * @param time
     * @param dateType
     * @param selectType
     * @param valuedown
     * @param valueUp
     * @return
     */
    private boolean judgeOrderAndGrade(String userId, int time, String dateType, String selectType, int valuedown,
                                       int valueUp) {
        boolean flag = false;
        try {
            // Without a first order there is no window start, so the rule does not match.
            JSONObject firstOrder = this.getMyFirstSuccessOrder(userId);
            if (firstOrder == null) {
                return flag;
            }
            //统计多少天
            long totalMills = 0;
            // The L suffix forces long arithmetic, so large time values do not overflow; time 3
            // with dateType "day" gives 3 × 86,400,000 = 259,200,000 ms. Any other dateType leaves
            // totalMills at 0, making the window a single instant.
            if ("hour".equals(dateType)) {
                totalMills = time * 60L * 60 * 1000;
            } else if ("day".equals(dateType)) {
                totalMills = time * 24L * 60 * 60 * 1000;
            } else if ("week".equals(dateType)) {
                totalMills = time * 7L * 24 * 60 * 60 * 1000;
            }
            //从第一单订单签收开始,之后的totalMills时间内
            long beginTime = firstOrder.optLong("createTime");
            long endTime = beginTime + totalMills;

            if ("money".equals(selectType)) {
                //获得某一时间段内的订单(总额)
                long totalMoney = 0;
                // Only orders in process state p112 and pay state p201 created inside the window
                // count; a failed search returns null and the rule does not match.
                List<JSONObject> orderList = searchOrder(userId, beginTime, endTime, "p112", "p201");
                if (orderList == null) {
                    return flag;
                }
                for (JSONObject jOrder : orderList) {
                    try {
                        // An order whose price info cannot be read is skipped instead of failing
                        // the whole sum.
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                                OrderPriceKey.totalOrderRealPrice);
                        totalMoney += totalOrderPayPrice;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The rule bounds are multiplied by 100 before the inclusive comparison: valueDown
                // 50 and valueUp 200 accept totals from 5,000 to 20,000.
                valuedown = valuedown * 100;
                valueUp = valueUp * 100;
                if (totalMoney >= valuedown && totalMoney <= valueUp) {
                    flag = true;
                }
            } else if ("integral".equals(selectType)) {
                //获得某一时间段内的积分总额累积列表(总额)(只统计购物积分)
                List<JSONObject> accountRecordsList = searchAccountRecords(userId, "increase", beginTime,
                        endTime, "shoppingIntegral");
                if (accountRecordsList != null) {
                    int totalIntegral = 0;
                    for (JSONObject integral : accountRecordsList) {
                        long core = integral.optLong("transactionAmount");
                        // The running sum is an int, so each long amount is added and cast back.
                        totalIntegral = (int) (totalIntegral + core);
                    }
                    valuedown = valuedown * 100;
                    valueUp = valueUp * 100;
                    if (totalIntegral >= valuedown && totalIntegral <= valueUp) {
                        flag = true;
                    }
                } else {
                    return flag;
                }
            } else {
                // Any selectType other than "money" or "integral" leaves the rule unmatched.
                return flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }

    /**
     * 判斷等級升降級
     *
     * @param userId
     * @param time
     * @param dateType
     * @param selectType
     * @param valuedown
     * @param valueUp
     * @return
     */
    private boolean judgeUserGradeChanged(String userId, int time, String dateType, String selectType, int valuedown,
                                          int valueUp) {
        boolean flag = false;
        //统计多少天
        long beginTime = 0;
        // The window ends now and starts time units earlier; time 2 with dateType "week" reaches
        // back 1,209,600,000 ms. An unrecognised dateType leaves beginTime at 0, so all records up
        // to now are counted.
        long endTime = System.currentTimeMillis();
        if ("hour".equals(dateType)) {
            beginTime = endTime - time * 60L * 60 * 1000;
        } else if ("day".equals(dateType)) {
            beginTime = endTime - time * 24L * 60 * 60 * 1000;
        } else if ("week".equals(dateType)) {
            beginTime = endTime - time * 7L * 24 * 60 * 60 * 1000;
        }
        if ("money".equals(selectType)) {
            //获得某一时间段内的订单(总额)
            int totalMoney = 0;
            // Same order filter as judgeOrderAndGrade, but the money total is kept in an int and
            // each long amount is cast back after adding.
            List<JSONObject> orderList = searchOrder(userId, beginTime, endTime, "p112", "p201");
            if (orderList == null) {
                return flag;
            }
            for (JSONObject jOrder : orderList) {
                try {
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                            OrderPriceKey.totalOrderRealPrice);
                    totalMoney = (int) (totalMoney + totalOrderPayPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Bounds are scaled by 100 here too, and both ends are inclusive.
            valuedown = valuedown * 100;
            valueUp = valueUp * 100;
            if (totalMoney >= valuedown && totalMoney <= valueUp) {
                flag = true;
            }
        } else if ("integral".equals(selectType)) {
            //获得某一时间段内的积分总额累积列表(总额)(只统计购物积分)
            List<JSONObject> accountRecordsList = searchAccountRecords(userId, "increase", beginTime,
                    endTime, "shoppingIntegral");
            if (accountRecordsList == null) {
                return flag;
            }
            int totalIntegral = 0;
            for (JSONObject integral : accountRecordsList) {
                long core = integral.optLong("transactionAmount");
                totalIntegral = (int) (totalIntegral + core);
            }
            valuedown = valuedown * 100;
            valueUp = valueUp * 100;
            if (totalIntegral >= valuedown && totalIntegral <= valueUp) {
                flag = true;
            }
        }
        return flag;
    }


    /**
     * 根据用户id得到用户第一单签收的订单
     *
     * @param userId
     * @return
     */
    private JSONObject getMyFirstSuccessOrder(String userId) {
        try {
            // Reads the user's c_o_u_1000 sort list filtered by 112; an empty list means there is
            // no order and null is returned.
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");
            int count = (int) isList.getSize();
            if (count < 1) {
                return null;
            }
            //返回list
            List<SortListObject> list = isList.getRange(0, count);
            //最后一个对象
            SortListObject sortObject = list.get(count - 1);
            if (sortObject == null) {
                return null;
            }
            //订单的id
            String orderId = sortObject.getObjid();
            // Loads the full order by the entry's object id; any exception along the way yields
            // null.
            return IsoneOrderEngine.orderService.getOrder(orderId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 根据积分判断
     *
     * @param valueUp
     * @param valueDown
     * @return
     */
    private boolean memberConsumeIntegral(int valueUp, int valueDown) {

        boolean flag = false;
        //获得积分变化列表(只统计购物积分)
        List<JSONObject> accountRecordsList = searchAccountRecords(userId, "reduce", -1,
                -1, "shoppingIntegral");

        if (accountRecordsList == null) {
            return flag;
        }
        int totalIntegral = 0;
        for (JSONObject integral : accountRecordsList) {
            //统计总额
            long core = integral.optLong("transactionAmount");
            totalIntegral = (int) (totalIntegral + core);
        }
        valueUp = valueUp * 100;
        valueDown = valueDown * 100;
        // The sum is made positive before comparing, so negative stored amounts still fall in
        // range: records -300 and -200 give 500, which matches valueDown 5 and valueUp 10
        // (500..1000).
        if (totalIntegral < 0) {
            totalIntegral = -totalIntegral;
        }
        if (totalIntegral >= valueDown && totalIntegral <= valueUp) {
            flag = true;
        }
        return flag;
    }

    private List<JSONObject> searchOrder(String userId, long beginTime, long endTime, String processStatus,
                                         String payStatus) {
        try {
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            searchArgs.setBuyerId(userId);
            // Both state filters go into one list on the search args; OrderState.valueOf throws on
            // an unknown name, which the catch turns into null.
            List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState);
            orderStateType2OrderState.setOrderState(OrderState.valueOf(processStatus));
            ost2osList.add(orderStateType2OrderState);

            orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.payState);
            orderStateType2OrderState.setOrderState(OrderState.valueOf(payStatus));
            ost2osList.add(orderStateType2OrderState);
            searchArgs.setOrderStateType2states(ost2osList);

            searchArgs.setBeginCreateTime(beginTime);
            searchArgs.setEndCreateTime(endTime);

            boolean reverse = false;
            SortField[] sortFields = new SortField[1];
            // Hits are sorted ascending by aliasCode and capped at 1,000, so sums cover at most
            // the first 1,000 matching orders.
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);

            searchArgs.setSortFields(sortFields);
            searchArgs.setFetchCount(1000);
            searchArgs.setFromPath(0);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

            List<String> ids = searchResult.getLists();
            // The search returns ids only; the order documents are then loaded by id from the
            // order service.
            List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);

            return listData;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<JSONObject> searchAccountRecords(String userId, String direction, long beginTime, long endTime,
                                                  String accountTypeId) {
        try {
            AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
            searchArgs.setObjId(userId);

            // When merchantId is "head_merchant" no merchant filter is set on the search.
            if (!"head_merchant".equals(merchantId)) {
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setAccountTypeId(accountTypeId);
            searchArgs.setDirection(direction);
            // -1 marks an open side of the time range, as memberConsumeIntegral uses it.
            if (beginTime != -1) {
                searchArgs.setBeginTime(beginTime);
            }
            if (endTime != -1) {
                searchArgs.setEndTime(endTime);
            }
            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            // Hits are sorted descending by id and capped at 10,000 records.
            sortFields[0] = new SortField("id", SortField.Type.STRING, reverse);

            searchArgs.setSortFields(sortFields);
            searchArgs.setFetchCount(10000);
            searchArgs.setFromPath(0);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

            List<String> ids = searchResult.getLists();
            List<JSONObject> listData = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);

            return listData;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
