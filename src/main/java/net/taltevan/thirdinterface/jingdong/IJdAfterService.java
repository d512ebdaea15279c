/*
 * Declares two after-sale calls returning JSONObject: a search by order ids, account and dates,
 * and a state update.
 */
package net.taltevan.thirdinterface.jingdong;

import java.util.List;

import org.json.JSONObject;

/**
 * The orderIds parameter is a raw List, so its element type is not checked at compile time.
 */
public interface IJdAfterService {
    //查询申请
    public JSONObject afterSearch(List orderIds, String pin, String startDate, String endDate) throws Exception;

    //售后审核
    public JSONObject afterStateUpdate(String jsonString, String passType) throws Exception;
}
