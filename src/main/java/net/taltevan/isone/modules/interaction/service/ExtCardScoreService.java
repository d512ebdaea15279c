/*
 * Provides card score operations. Each one opens a connection from the shared interaction
 * environment, makes its DAO calls on it, and closes it in finally. saveOrUpdateByBatch is the one
 * method that runs several writes on the same connection: a batch insert of new scores first, then
 * one update per changed score. getCardScoreNoDeal returns the DAO's count of unprocessed scores
 * for a card. The state methods change processing state either by card id or for a whole
 * collection.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardScoreDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InteractionCard积分
 */
public class ExtCardScoreService {
	private EnvironmentOfInteraction env = EnvironmentOfInteraction.getEnv();
	private ExtCardScoreDAO extCardScoreDao = new ExtCardScoreDAO();
	private static Log log = LogFactory.getLog(ExtCardScoreService.class);

	/**
	 * 缓存标识码
	 */
	protected String cacheStorageKey = "ExtCardScore";

	/**
	 * 增加ExtCardScore
	 * 
	 * @param extCardScore
	 */
	public void addExtCardScore(ExtCardScore extCardScore) throws Exception {

		Connection conn = null;
		try {

			conn = env.getConnection();
			extCardScoreDao.add(conn, extCardScore);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}
	
	/**
	 * 批量保存公用积分对象集
	 * @param saveList
	 * @param updateList 逐条更新
	 * @throws Exception
	 */
	public void saveOrUpdateByBatch(
			Collection<ExtCardScore> saveList,
			Collection<ExtCardScore> updateList) throws Exception{

		Connection conn = null;
		try {

			// The connection is opened even when both lists are null or empty. In that case
			// nothing is written, and the method returns normally.
			conn = env.getConnection();
			// addBatch is skipped for a null or empty save list, so the DAO never receives an
			// empty batch. Because it runs before the updates, new rows are sent first.
			if(saveList != null && saveList.size() > 0)
				extCardScoreDao.addBatch(conn, saveList);
			// An empty update list runs no updates. If one update throws, the loop stops and the
			// remaining items are not sent.
			if(updateList != null)
				for(ExtCardScore extCardScore : updateList)
					extCardScoreDao.update(conn, extCardScore);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		
	}

	/**
	 * 更新ExtCardScore
	 * 
	 * @param extCardScore
	 */
	public void updateExtCardScore(ExtCardScore extCardScore) throws Exception {
		Connection conn = null;

		try {

			conn = env.getConnection();
			extCardScoreDao.update(conn, extCardScore);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 删除ExtCardScore
	 * 
	 * @param id
	 */
	public void deleteExtCardScore(int id) throws Exception {
		Connection conn = null;

		try {
			conn = env.getConnection();
			// Deletes by id with no catch, so a failure is passed on unlogged once the connection
			// is released.
			extCardScoreDao.delete(conn, id);

		} finally {
			DBUtil.close(conn, null, null);
		}
	}

	/**
	 * 获得ExtCardScore
	 * 
	 * @param id
	 * @return
	 */
	public ExtCardScore getExtCardScoreById(int id) throws Exception {
		Connection conn = null;
		ExtCardScore extCardScore = null;
		try {
			conn = env.getConnection();
			// The cast holds only if the DAO returns an ExtCardScore or null for this id.
			extCardScore = (ExtCardScore) extCardScoreDao.getById(conn, id);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return extCardScore;
	}

	/**
	 * 获得ExtCardScore集合
	 * 
	 * @return
	 */
	public List<ExtCardScore> getExtCardScoreByProcState(int procState)
			throws Exception {
		Connection conn = null;
		List<ExtCardScore> lists = null;
		try {
			conn = env.getConnection();
			lists = extCardScoreDao.getCardScore(conn, procState);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return lists;
	}

	/**
	 * 更新cardId的积分处理状态ExtCardScore
	 * 
	 * @param procState
	 * @param cardId
	 */
	public void updateExtCardScoreByCardId(int procState, int cardId)
			throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// The update is keyed by card id rather than by score id, in a single DAO call.
			extCardScoreDao.updateProcStatusByCardId(conn, procState, cardId);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 更新cardId的有效积分ExtCardScore
	 * 
	 * @param cardScore
	 * @param cardId
	 */
	public void updateEffectiveScoreByCardId(float cardScore, int cardId)
			throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// The score is a float, so it carries float precision into the DAO. For example,
			// 16777217 becomes 16777216 once held as a float.
			extCardScoreDao.updateEffectiveScoreByCardId(conn, cardScore, cardId);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 批量更新公用积分表的导入积分状态
	 * 
	 * @param procState
	 * @param saveList
	 * @throws Exception
	 */
	public void updateExtCardScoreProcStatusBatch(int procState,
			Collection<ExtCardScore> saveList) throws Exception {

		Connection conn = null;
		try {
			conn = env.getConnection();
			// One state value for the whole collection, sent in a single DAO call on one
			// connection.
			extCardScoreDao.updateProcStatusBatch(conn, procState, saveList);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}
	
	/**
	 * 检查是否有未处理的积分
	 * @param cardId
	 * @return
	 * @throws Exception
	 */
	public int getCardScoreNoDeal(int cardId) throws Exception {

		Connection conn = null;
		// Starts at 0, but a failed query rethrows, so the caller never receives this default from
		// an error.
		int count = 0;
		try {

			conn = env.getConnection();
			// A result above 0 means the DAO found score rows for this card that are still waiting
			// to be processed.
			count = extCardScoreDao.getCardScoreNoDeal(conn, cardId);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return count;

	}

}
