/*
 * Computes statistics over the answer sheets of one survey. Every method asks the survey service
 * for the survey's answer-sheet list. All but the first turn the whole list into ids and load each
 * sheet's JSON. The counters and the answer collector then scan each sheet's "content" array of
 * questions, matching a question by its "no" field. The methods are static, share no state and
 * need no call order.
 */
package net.taltevan.isone.functions.questionnaire;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyFunction {

	/**
	 * Returns only the number of answer sheets, under the key "count"; the sheets' contents are
	 * never loaded.
	 */
	public static JSONObject getSurveyResult(String surveyId) throws Exception{
		JSONObject jResult = new JSONObject();
		ISortList list = IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId);
		int count = (int)list.getSize();
		jResult.put("count", count);
		return jResult;
	}
	
	/**
	 * Counts, across all sheets, how often option sOptionNo of question QuestionId was picked. An
	 * option counts as picked when its "Answer" equals its "optionName": an option named "Yes"
	 * with Answer "Yes" adds one, while Answer "" adds none.
	 */
	public static int selectCount(String surveyId, String QuestionId , String sOptionNo) throws Exception{
		int OptionCount = 0;
		ISortList isList = IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId);
		int count = (int)isList.getSize();
		// The range starts at 0 and is as long as the size read just above, so every sheet's id is
		// fetched in one batch.
		List<SortListObject> list = isList.getRange(0, count);
		List<String> ids = Util.getIds(list);
		List<JSONObject> listData = IsoneModulesEngine.surveyService.getListDataByIds(ids, false);
		for(JSONObject jSurvey : listData){
			JSONArray jContent = jSurvey.optJSONArray("content");
			for(int i = 0; i < jContent.length(); i++){
				JSONObject jQuestion = jContent.optJSONObject(i);
				String newQuestinId = jQuestion.optString("no");
				// optString yields "" for a missing "no", and equals is exact and case-sensitive,
				// so "q1" never matches "Q1".
				if(newQuestinId.equals(QuestionId)){
					JSONArray jOptionArr = jQuestion.optJSONArray("option");
					for(int j = 0; j < jOptionArr.length(); j++){
						JSONObject jOption = jOptionArr.optJSONObject(j);
						String newOptionNo = jOption.optString("optionNo");
						if(newOptionNo.equals(sOptionNo)){
							String newOption = jOption.optString("optionName");
							String sAnswer = jOption.optString("Answer");
							if(newOption.equals(sAnswer)){
								OptionCount++;
							}
						}
					}
				}
			}
		}
		return OptionCount;
	}
	
	/**
	 * Works like selectCount without the option filter: every picked option of the question in
	 * every sheet adds one, so a sheet with two picked options counts twice.
	 */
	public static int QuestionCount(String surveyId, String QuestionId) throws Exception{
		int QusetionCount = 0;
		ISortList isList = IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId);
		int count = (int)isList.getSize();
		List<SortListObject> list = isList.getRange(0, count);
		List<String> ids = Util.getIds(list);
		List<JSONObject> listData = IsoneModulesEngine.surveyService.getListDataByIds(ids, false);
		for(JSONObject jSurvey : listData){
			JSONArray jContent = jSurvey.optJSONArray("content");
			for(int i = 0; i < jContent.length(); i++){
				JSONObject jQuestion = jContent.optJSONObject(i);
				String newQuestinId = jQuestion.optString("no");
				if(newQuestinId.equals(QuestionId)){
					JSONArray jOptionArr = jQuestion.optJSONArray("option");
					for(int j = 0; j < jOptionArr.length(); j++){
						JSONObject jOption = jOptionArr.optJSONObject(j);
						String newOption = jOption.optString("optionName");
						String sAnswer = jOption.optString("Answer");
						if(newOption.equals(sAnswer)){
							QusetionCount++;
						}
					}
				}
			}
		}
		return QusetionCount;
	}
	
	/**
	 * Scans the "userId" of every sheet; the loop never stops early, but the result only ever
	 * changes from false to true. A null sheet list returns false.
	 */
	public static boolean hasSurveied(String userId, String surveyId) throws Exception{
		boolean result = false;
		ISortList isList = IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId);
		if (isList != null) {
			int count = (int) isList.getSize();
			List<SortListObject> list = isList.getRange(0, count);
			List<String> ids = Util.getIds(list);
			List<JSONObject> listData = IsoneModulesEngine.surveyService
					.getListDataByIds(ids, false);
			for (JSONObject jSurvey : listData) {
				String LoginId = jSurvey.optString("userId");
				if (LoginId.equals(userId)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Joins the question's "Answer" from each sheet in load order, putting "@" after each one. For
	 * example, answers "A" and "B" give "A@B@", and no matching question gives "".
	 */
	public static String getQuestionAnser(String QuestionId, String surveyId) throws Exception{
		String answer="";
		ISortList isList = IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId);
		int count = (int)isList.getSize();
		List<SortListObject> list = isList.getRange(0, count);
		List<String> ids = Util.getIds(list);
		List<JSONObject> listData = IsoneModulesEngine.surveyService.getListDataByIds(ids, false);
		 for(JSONObject jSurvey : listData){
			   JSONArray jContent = jSurvey.optJSONArray("content");
			   for(int i = 0; i < jContent.length(); i++){
					JSONObject jQuestion = jContent.optJSONObject(i);
					String newQuestinId = jQuestion.optString("no");
					if(newQuestinId.equals(QuestionId)){
						 answer += jQuestion.optString("Answer") + "@";   
					}
			   }
		}
		 return answer;
	}
}
