/*
 * Creates and stores exchange score records. Two build methods turn either a JSON account log plus
 * card info, or plain values, into an ExtExchangeScore. Each record gets processing status 0 and
 * an id from the pigeon engine's generator. The matching add overloads build the record and then
 * store it through the DAO. setPigeon must be called before any build or any of those adds, since
 * the id comes from it. Storage, lookup, delete and counting each use their own connection from
 * the shared interaction environment, closed in finally.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.sql.Timestamp;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtExchangeScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtExchangeScoreDAO;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * InteractionCard 兑换积分
 */
public class ExtExchangeScoreService {
	private EnvironmentOfInteraction env = EnvironmentOfInteraction.getEnv();
	private ExtExchangeScoreDAO ExtExchangeScoreDao = new ExtExchangeScoreDAO();
	private static Log log = LogFactory.getLog(ExtExchangeScoreService.class);

	/**
	 * 缓存标识码
	 */
	protected String cacheStorageKey;
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * 增加ExtExchangeScore
	 * 
	 * @param jAccountLog
	 * @param jCardInfo
	 */
	public void addExtExchangeScore(
			JSONObject jAccountLog,
			JSONObject jCardInfo) throws Exception {

		addExtExchangeScore(buildExchangeScore(jAccountLog, jCardInfo));

	}

	public ExtExchangeScore buildExchangeScore(
			JSONObject jAccountLog,
			JSONObject jCardInfo) throws Exception {

		ExtExchangeScore extExchangeScore = new ExtExchangeScore();
		// Missing JSON fields fall back to org.json defaults: id 0, time 0 (the epoch), an empty
		// memo, and a score of 0.
		extExchangeScore.setCardId(jCardInfo.optInt("id"));
		extExchangeScore.setExchangeTime(new Timestamp(jAccountLog
				.optLong("transactionTime")));
		extExchangeScore.setMemo(jAccountLog.optString("transactionReason"));
		// New records start in processing status 0 on both build paths.
		extExchangeScore.setProcStatus(0);
		// The amount is read as a double and narrowed to a float, as the other overload passes.
		extExchangeScore.setScore((float) jAccountLog.optDouble("transactionAmount", 0));
		// The generated id is cast to int. Both build methods draw from the same ExtExchangeScore
		// id name.
		extExchangeScore.setId((int) pigeon.getIdGenerator().getId(
				"ExtExchangeScore"));
		return extExchangeScore;

	}

	public void addExtExchangeScore(int cardId, Timestamp transactionTime,
			String transactionReason, float transactionAmount) throws Exception {

		// Builds the same kind of record as the JSON path, but the caller supplies the values
		// directly, including the float amount.
		addExtExchangeScore(buildExchangeScore(cardId, transactionTime,
				transactionReason, transactionAmount));

	}

	public ExtExchangeScore buildExchangeScore(int cardId,
			Timestamp transactionTime, String transactionReason,
			float transactionAmount) throws Exception {

		ExtExchangeScore extExchangeScore = new ExtExchangeScore();
		extExchangeScore.setCardId(cardId);
		extExchangeScore.setExchangeTime(transactionTime);
		extExchangeScore.setMemo(transactionReason);
		extExchangeScore.setProcStatus(0);
		extExchangeScore.setScore(transactionAmount);
		extExchangeScore.setId((int) pigeon.getIdGenerator().getId(
				"ExtExchangeScore"));
		return extExchangeScore;

	}

	public void addExtExchangeScore(ExtExchangeScore ExtExchangeScore)
			throws Exception {

		Connection conn = null;
		try {

			conn = env.getConnection();
			// The record is stored as built. A failure is logged and rethrown after the connection
			// is closed.
			ExtExchangeScoreDao.add(conn, ExtExchangeScore);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 删除ExtExchangeScore
	 * 
	 * @param id
	 */
	public void deleteExtExchangeScore(int id) throws Exception {
		Connection conn = null;

		try {
			conn = env.getConnection();
			// There is no catch, so a failed delete is passed on without logging.
			ExtExchangeScoreDao.delete(conn, id);

		} finally {
			DBUtil.close(conn, null, null);
		}
	}

	/**
	 * 获得ExtExchangeScore
	 * 
	 * @param id
	 * @return
	 */
	public ExtExchangeScore getExtExchangeScoreById(int id) throws Exception {
		Connection conn = null;
		ExtExchangeScore ExtExchangeScore = null;
		try {
			if (ExtExchangeScore == null) {
				conn = env.getConnection();
				// The cast holds only if the DAO returns an ExtExchangeScore or null for this id.
				ExtExchangeScore = (ExtExchangeScore) ExtExchangeScoreDao.getById(conn, id);
			}
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return ExtExchangeScore;
	}

	/**
	 * 检查是否有未处理的兑换积分
	 * 
	 * @param cardId
	 * @return
	 * @throws Exception
	 */
	public int getExchangeScoreNoDeal(int cardId) throws Exception {

		Connection conn = null;
		int count = 0;
		try {

			conn = env.getConnection();
			// The count covers this card's exchange scores not yet processed. Failures are
			// rethrown, unlike in getExchangeScoreRecord.
			count = ExtExchangeScoreDao.getExchangeScoreNoDeal(conn, cardId);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return count;

	}

	/**
	 * 查询指定卡在指定兑换时间的兑换积分记录数，出错时返回-1
	 * 
	 * @param cardId
	 * @param exchangeTime
	 * @return
	 */
	public int getExchangeScoreRecord(int cardId, long exchangeTime) {

		Connection conn = null;
		// -1 marks a failed query, because errors here are logged and not rethrown. Otherwise the
		// DAO's count is returned.
		int count = -1;
		try {

			conn = env.getConnection();
			// exchangeTime is passed as a long, the same form that buildExchangeScore reads
			// transactionTime in.
			count = ExtExchangeScoreDao.getExchangeScoreRecord(conn, cardId,
					exchangeTime);

		} catch (Exception e) {
			log.error(e);
		} finally {
			DBUtil.close(conn, null, null);
		}
		return count;

	}

}
