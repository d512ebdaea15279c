/*
 * Wraps the card level DAO so that each operation gets its own connection from the shared
 * interaction environment and releases it in finally. Levels are keyed by a pair of values: a card
 * class id plus a card type level. Delete, lookup and state update all take both values together.
 * Failures are logged and rethrown, except in delete, which only releases the connection and lets
 * the exception pass.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardLevelDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InteractionCard 等级
 */
public class ExtCardLevelService {
	private EnvironmentOfInteraction env = EnvironmentOfInteraction.getEnv();
	private ExtCardLevelDAO extCardLevelDao = new ExtCardLevelDAO();
	private static Log log = LogFactory.getLog(ExtCardLevelService.class);

	/**
	 * 缓存标识码
	 */
	protected String cacheStorageKey = "ExtCardLevel";

	/**
	 * 增加ExtCardLevel
	 * 
	 * @param extCardLevel
	 */
	public void addExtCardLevel(ExtCardLevel extCardLevel) throws Exception {

		Connection conn = null;
		try {

			conn = env.getConnection();
			extCardLevelDao.add(conn, extCardLevel);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// Only the connection is closed, because any statements and result sets belong to the
			// DAO.
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 更新ExtCardLevel
	 * 
	 * @param extCardLevel
	 */
	public void updateExtCardLevel(ExtCardLevel extCardLevel) throws Exception {
		Connection conn = null;

		try {

			conn = env.getConnection();
			extCardLevelDao.update(conn, extCardLevel);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 删除ExtCardLevel
	 * 
	 * @param cardClassId
	 * @param cardTypeLevel
	 */
	public void deleteExtCardLevel(int cardClassId, int cardTypeLevel)
			throws Exception {
		Connection conn = null;

		try {
			conn = env.getConnection();
			// Deletes directly by the two-part key with no lookup first. A failure here is not
			// logged, only passed on.
			extCardLevelDao.delete(conn, cardClassId, cardTypeLevel);

		} finally {
			DBUtil.close(conn, null, null);
		}
	}
	
	/**
	 * 获得ExtCardLevel
	 * @param cardClassId
	 * @param cardTypeLevel
	 * @return
	 */
	public ExtCardLevel getExtCardLevelById(int cardClassId, int cardTypeLevel) throws Exception{
		Connection conn = null;
		ExtCardLevel extCardLevel = null;
		try{
				conn = env.getConnection();
				// The cast holds as long as the DAO returns an ExtCardLevel or null for the key
				// pair.
				extCardLevel = (ExtCardLevel) extCardLevelDao.getById(conn,cardClassId,cardTypeLevel);
		}
		catch (Exception e){
			log.error(e);
			throw e;
		}
		finally {
			DBUtil.close(conn, null, null);
		}
		return extCardLevel;
	}
	
	/**
	 * 获得ExtCardLevel集合
	 * @return
	 */
	public List<ExtCardLevel> getExtCardLevelByProcState(int procState) throws Exception{
		Connection conn = null;
		List<ExtCardLevel> lists=null;
		try{
            conn = env.getConnection();
            // The DAO selects levels by processing state. The list is returned as is, or the error
            // is logged and thrown.
            lists = extCardLevelDao.getCardLevel(conn,procState);

		}
		catch (Exception e){
			log.error(e);
			throw e;
		}
		finally {
			DBUtil.close(conn, null, null);
		}
		return lists;
	}
	
	/**
	 * 更新ExtCardLevel
	 * @param procState
	 * @param cardClassID
	 * @param cardTypeLevel
	 */
	public void updateExtCardLevelByCardId(int procState,int cardClassID,int cardTypeLevel) throws Exception{
		Connection conn = null;
		try{
			conn = env.getConnection();
			// The state comes first and the two key parts follow in class-then-level order,
			// matching the DAO call's argument order.
			extCardLevelDao.updateProcStatus(conn, procState, cardClassID, cardTypeLevel);
		}
		catch (Exception e){
			log.error(e);
			throw e;
		}
		finally {
			DBUtil.close(conn, null, null);
		}

	}

}
