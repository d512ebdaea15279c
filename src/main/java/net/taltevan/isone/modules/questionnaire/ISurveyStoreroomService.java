/*
 * Declares the per-merchant survey storeroom operations: listing a merchant's sorted entries,
 * loading several records by id as one JSON array, and adding, deleting, updating and fetching
 * single JSON records.
 */
package net.taltevan.isone.modules.questionnaire;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISurveyStoreroomService {
	public ISortList getSurveyStoreroomList(String merchantId) throws Exception;
	public JSONArray getListDataByIds(List<String> ids) throws Exception;
	public void addSurveyStoreroom(JSONObject jSurveyStoreroom,String merchantId) throws Exception;
	public void deleteSurveyStoreroom(String surveyStoreroomId, String merchantId) throws Exception;
	public void updateSurveyStoreroom(JSONObject jSurveyStoreroom, String surveyStoreroomId) throws Exception;
	public JSONObject getSurveyStoreroom(String surveyStoreroomId) throws Exception;
}
