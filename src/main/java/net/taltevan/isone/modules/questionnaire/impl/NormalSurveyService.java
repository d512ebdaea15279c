/*
 * Implements the survey service on a pigeon engine. Each survey, question and answer sheet is a
 * JSON string saved in the content store under a generated id. That id is also indexed in a sort
 * list whose key is the creation time in milliseconds. Survey lists are per merchant, question
 * lists per merchant and survey, and answer sheet lists per a single text value. The delete
 * methods rebuild the list entry from the stored time field, so that field must survive updates.
 * setPigeon must be called before any other method, since every method goes through the engine.
 */
package net.taltevan.isone.modules.questionnaire.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.questionnaire.ISurveyService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalSurveyService  implements ISurveyService {
	
	/**
	 * Engine supplying the id generator, the sort lists and the content store; it stays null until
	 * setPigeon is called.
	 */
	IPigeonEngine pigeon;	
	
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public void addSurvey(JSONObject jSurvey, String merchantId) throws Exception {
		
		// The id is "survey_" plus the next value of the "surveyColumn" sequence, e.g. survey_42
		// when the generator returns 42.
		String id = getNewColumnId();
		// One timestamp serves as both the stored createTime and the sort key, so deleteSurvey can
		// later rebuild an identical entry from the record.
		String createTime = String.valueOf(System.currentTimeMillis());
		jSurvey.put("id", id);
		jSurvey.put("mid", merchantId);
		jSurvey.put("isAccraditation", "0");
		jSurvey.put("createTime", createTime);
		
		
		 // true lets the factory create the list on first use; merchant "m1" is indexed in
		 // "m1_survey_list".
		 ISortList list = pigeon.getListFactory().getList(merchantId +  "_survey_list", true);
		SortListObject survey = new SortListObject();
		survey.setKey(createTime);
		survey.setObjid(id);
		list.add(survey);

		/**
		 * 如果不是平台，多加一份到平台的集合
		 */
		if(!"head_merchant".equals(merchantId)){
			// The same entry also goes into the platform list, so head_merchant's list indexes
			// surveys from every merchant, while its own surveys are added only once.
			ISortList head_m_list = pigeon.getListFactory().getList("head_merchant_survey_list", true);
			head_m_list.add(survey);
		}
		
		// The stored JSON includes the id, mid, isAccraditation and createTime fields set above.
		pigeon.getFlexObjectFactory().saveContent(id, jSurvey.toString());
	}

	public ISortList getSurveyList(String merchantId) throws Exception {
		// false looks the list up without creating it, so a merchant who has never added a survey
		// gets null.
		ISortList list = pigeon.getListFactory().getList(merchantId +  "_survey_list", false);
		if(list == null){
			return null;
		}
		else{
			return list;
		}
	}

	@Override
	public JSONObject getSurvey(String id) throws Exception {
		// A missing record returns null instead of being parsed.
		String survey = pigeon.getFlexObjectFactory().getContent(id);
		if (survey == null) {
			return null;
		} else {
			return new JSONObject(survey);
		}
	}

	@Override
	public void updateSurvey(JSONObject jSurvey, String surveyId) throws Exception{
		// Replaces the whole stored JSON, so jSurvey should still carry createTime; deleteSurvey
		// reads that field to find the list entries.
		pigeon.getFlexObjectFactory().saveContent(surveyId, jSurvey.toString());
	}
	
	public void deleteSurvey(String templateId,String merchantId) throws Exception{
		// The record must exist, because its createTime together with the id is what identifies
		// the entry to remove from the sort lists.
		String str = pigeon.getFlexObjectFactory().getContent(templateId);
		JSONObject jSurvey = new JSONObject(str);
		ISortList list = pigeon.getListFactory().getList(merchantId + "_survey_list", false);
		SortListObject survey = new SortListObject();
		survey.setKey(jSurvey.optString("createTime"));
		survey.setObjid(templateId);
		list.delete(survey);
		
		/**
		 * 如果不是平台，同时从平台的集合中删除
		 */
		if(!"head_merchant".equals(merchantId)){
			// Mirrors addSurvey by also removing the entry from the platform list for non-platform
			// merchants.
			ISortList head_m_list = pigeon.getListFactory().getList("head_merchant_survey_list", true);
			head_m_list.delete(survey);
		}
		
		// The content is overwritten with null only after the list entries are removed.
		pigeon.getFlexObjectFactory().saveContent(templateId, null);
	}
	
	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// An empty id list returns an empty result without querying the store.
		if (ids.size() == 0) {
			return result;
		}
		// Blank strings count as missing records: they are skipped, or kept as null when keepNull
		// is set. For example, with ids [a, b, c] and b missing, the result is [A, null, C] with
		// keepNull and [A, C] without it.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}
	public String getNewColumnId() throws Exception {
		String id = "survey_" + pigeon.getIdGenerator().getId("surveyColumn");
		return id;
	}

	@Override
	public void addQuestion(JSONObject jQuestions, String merchantId,String surveyId) throws Exception {
		
		// Question ids draw on the "QuestionColumn" sequence, which is separate from the survey
		// sequence.
		String id = getNewQuestionId();
		String createTime = String.valueOf(System.currentTimeMillis());
		jQuestions.put("id", id);
		jQuestions.put("mid", merchantId);
		jQuestions.put("createTime", createTime);
		
		// Questions are indexed per merchant and survey; merchant m1 with survey survey_7 uses
		// "Question_m1_survey_7".
		String listName = getListName(surveyId, merchantId);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		SortListObject question = new SortListObject();
		question.setKey(createTime);
		question.setObjid(id);
		list.add(question);

		pigeon.getFlexObjectFactory().saveContent(id, jQuestions.toString());
	}
	
	@Override
	public void updateQuestion(String questionId,String merchantId, String surveyId, JSONObject jQuestions)
			throws Exception {
		// The stored question is read only to carry its createTime over, so the list entry that
		// deleteQuestion rebuilds still matches. Other stored fields, including id, are replaced
		// by jQuestions.
		String str = pigeon.getFlexObjectFactory().getContent(questionId);
		JSONObject jSurvey = new JSONObject(str);
		String createTime = jSurvey.optString("createTime");
		
		jQuestions.put("mid", merchantId);
		jQuestions.put("createTime", createTime);

		pigeon.getFlexObjectFactory().saveContent(questionId, jQuestions.toString());
		
	}
	
	@Override
	public void deleteQuestion(String questionId, String merchantId,String surveyId) throws Exception {
		String str = pigeon.getFlexObjectFactory().getContent(questionId);
		JSONObject jSurvey = new JSONObject(str);
		// merchantId and surveyId must match those passed to addQuestion, or a different list name
		// is built.
		String listName = getListName(surveyId, merchantId);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		SortListObject survey = new SortListObject();
		survey.setKey(jSurvey.optString("createTime"));
		survey.setObjid(questionId);
		list.delete(survey);
		pigeon.getFlexObjectFactory().saveContent(questionId, null);
		
	}
	
	
	@Override
	public ISortList getQuestionList(String merchantId,String surveyId) throws Exception{
		String listName = getListName(surveyId, merchantId);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		if(list == null){
			return null;
		}
		else{
			return list;
		}
	}
	
	/**
	 * Parameters come in the order surveyId, merchantId, but merchantId comes first in the
	 * resulting name.
	 */
	public String getListName(String surveyId,String merchantId) throws Exception {
		String listName = "Question_" + merchantId + "_" + surveyId;
		return listName;
	}
	
	public String getNewQuestionId() throws Exception {
		String id = "Question_" + pigeon.getIdGenerator().getId("QuestionColumn");
		return id;
	}

	@Override
	public String getNewQId() throws Exception {
		// Only hands out an id from the "QColumn" sequence; nothing is stored.
		String id = "Q_" + pigeon.getIdGenerator().getId("QColumn");
		return id;
	}

	@Override
	public void addAnswerSheet(JSONObject jAnswers,String aswText)
			throws Exception {
		
		String id = getNewAnswerId();
		String createTime = String.valueOf(System.currentTimeMillis());
		jAnswers.put("id", id);
		// The time is stored as AnswerSheetTime, not createTime, and deleteAnswerSheet reads this
		// field to rebuild the entry.
		jAnswers.put("AnswerSheetTime", createTime);
		// The second argument alone picks the list, "AnswerSheet_" plus its value, with no
		// merchant in the name.
		String listName = getListName(aswText);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		SortListObject question = new SortListObject();
		question.setKey(createTime);
		question.setObjid(id);
		list.add(question);

		pigeon.getFlexObjectFactory().saveContent(id, jAnswers.toString());
		
	}
	/**
	 * This one-argument overload names answer sheet lists; the two-argument overload names
	 * question lists.
	 */
	public String getListName(String aswText) throws Exception {
		String listName = "AnswerSheet_" + aswText;
		return listName;
	}
	
	public String getNewAnswerId() throws Exception {
		String id = "AnswerSheet_" + pigeon.getIdGenerator().getId("AnswerSheetColumn");
		return id;
	}
	public JSONObject getAnswerSheet(String id)throws Exception {
			String survey = pigeon.getFlexObjectFactory().getContent(id);
			if (survey == null) {
				return null;
			} else {
				return new JSONObject(survey);
			}
		}

	@Override
	public void deleteAnswerSheet(String id, String aswText) throws Exception {
		// The stored sheet must exist so its AnswerSheetTime can be read, and aswText must match
		// the value given to addAnswerSheet.
		String str = pigeon.getFlexObjectFactory().getContent(id);
		JSONObject jSurvey = new JSONObject(str);
		String listName = getListName(aswText);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		SortListObject survey = new SortListObject();
		survey.setKey(jSurvey.optString("AnswerSheetTime"));
		survey.setObjid(id);
		list.delete(survey);
		pigeon.getFlexObjectFactory().saveContent(id, null);
		
	}

	@Override	
	public ISortList getAnswerSheetList(String aswText) throws Exception{
		String listName = getListName(aswText);
		// Returns null when no sheet was ever added under that value.
		ISortList list = pigeon.getListFactory().getList(listName, false);
		if(list == null){
			return null;
		}
		else{
			return list;
		}
	}

}
