package net.taltevan.isone.modules.questionnaire;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ISurveyService {
	/**
	 * 新增问卷
	 * @param jSurvey
	 * @param merchantId
	 */
	public void addSurvey(JSONObject jSurvey,String merchantId) throws Exception;
	
	/**
	 * 查询问卷
	 * @param merchantId
	 * @return
	 */
	public ISortList getSurveyList(String merchantId)throws Exception;
	
	/**
	 * Results follow the order of ids; with keepNull a missing object stays as null, so positions
	 * still match ids.
	 */
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

	/**
	 * 删除问卷
	 * @param templateId
	 * @param merchantId
	 */
	public void deleteSurvey(String templateId, String merchantId) throws Exception;
	
	/**
	 * 修改问卷
	 * @param jSurvey
	 * @param surveyId
	 */
	public void updateSurvey(JSONObject jSurvey,String surveyId) throws Exception;
	
	/**
	 * 查询详情
	 * @param id
	 * @return
	 */
	public JSONObject getSurvey(String id) throws Exception;
	
	
	/**
	 * 新增问题和答案
	 * @param jQuestion
	 * @param merchantId
	 * @param surveyId
	 */
	public void addQuestion(JSONObject jQuestion, String merchantId,String surveyId) throws Exception;
	
	public void updateQuestion(String questionId,String merchantId, String surveyId, JSONObject jQuestion)throws Exception;
	
	public void deleteQuestion(String questionId, String merchantId, String surveyId)throws Exception;
	
	public ISortList getQuestionList(String merchantId,String surveyId)throws Exception;
	
	public String getNewQId() throws Exception;
	
	/**
	 * 填写答案
	 * @param jSurvey
	 * @param surveyId
	 */
	public void addAnswerSheet(JSONObject jSurvey, String surveyId) throws Exception;
	
	public JSONObject getAnswerSheet(String id)throws Exception;
	public void deleteAnswerSheet(String id, String surveyId)throws Exception;
	/**
	 * id is the same value passed as surveyId to addAnswerSheet and deleteAnswerSheet; it names
	 * the answer-sheet list.
	 */
	public ISortList getAnswerSheetList(String id)throws Exception;
	
	
}
