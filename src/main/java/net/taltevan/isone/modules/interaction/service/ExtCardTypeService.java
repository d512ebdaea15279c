/*
 * Exposes card type records through the card type DAO. Each call gets its own connection from the
 * shared interaction environment and closes it in a finally block. Adds, updates, lookups and
 * state changes log and rethrow failures. Delete only releases the connection and passes the
 * failure on.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardTypeDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InteractionCard类型
 */
public class ExtCardTypeService {
	private EnvironmentOfInteraction env = EnvironmentOfInteraction.getEnv();
	private ExtCardTypeDAO extCardTypeDao = new ExtCardTypeDAO();
	private static Log log = LogFactory.getLog(ExtCardTypeService.class);

	/**
	 * 缓存标识码
	 */
	protected String cacheStorageKey = "ExtCardType";

	/**
	 * 增加ExtCardType
	 * 
	 * @param extCardType
	 */
	public void addExtCardType(ExtCardType extCardType) throws Exception {

		Connection conn = null;
		try {

			conn = env.getConnection();
			extCardTypeDao.add(conn, extCardType);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// Only the connection is released here.
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 更新ExtCardType
	 * 
	 * @param extCardType
	 */
	public void updateExtCardType(ExtCardType extCardType) throws Exception {
		Connection conn = null;

		try {

			conn = env.getConnection();
			extCardTypeDao.update(conn, extCardType);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 删除ExtCardType
	 * 
	 * @param id
	 */
	public void deleteExtCardType(int id) throws Exception {
		Connection conn = null;

		try {
			conn = env.getConnection();
			// There is no catch, so a failed delete reaches the caller without being logged here.
			extCardTypeDao.delete(conn, id);

		} finally {
			DBUtil.close(conn, null, null);
		}
	}

	/**
	 * 获得ExtCardType
	 * 
	 * @param id
	 * @return
	 */
	public ExtCardType getExtCardTypeById(int id) throws Exception {
		Connection conn = null;
		ExtCardType extCardType = null;
		try {
			conn = env.getConnection();
			// The cast holds only if the DAO returns an ExtCardType or null for this id.
			extCardType = (ExtCardType) extCardTypeDao.getById(conn, id);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return extCardType;
	}

	/**
	 * 获得ExtCardType集合
	 * 
	 * @return
	 */
	public List<ExtCardType> getExtCardTypeByProcState(int procState)
			throws Exception {
		Connection conn = null;
		List<ExtCardType> lists = null;
		try {
			conn = env.getConnection();
			// Filtering by processing state happens in the DAO, and the list is handed back
			// unchanged.
			lists = extCardTypeDao.getCardType(conn, procState);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return lists;
	}

	/**
	 * 更新ExtCardType
	 * 
	 * @param procState
	 * @param cardType
	 */
	public void updateExtCardTypeByCardId(int procState, int cardType)
			throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// The cardType value is the row selector handed to the DAO along with the new state.
			extCardTypeDao.updateProcStatusByCardID(conn, procState, cardType);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

}
