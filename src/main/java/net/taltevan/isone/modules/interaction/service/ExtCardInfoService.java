/*
 * Gives callers one-call access to card info records. Each public method gets a JDBC connection
 * from the shared interaction environment and passes it to a single ExtCardInfoDAO call. It then
 * closes the connection in a finally block, so the connection is released whether the DAO returns
 * or throws. No connection is kept between calls. Most methods log a failure and rethrow it, but
 * the delete path has no catch and only passes the failure on.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardInfoDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InteractionCard信息接口
 */
public class ExtCardInfoService {
	/**
	 * The environment is fetched once per service instance, and every method asks it for the
	 * connection it uses.
	 */
	private EnvironmentOfInteraction env = EnvironmentOfInteraction.getEnv();
	private ExtCardInfoDAO extCardInfoDao = new ExtCardInfoDAO();
	private static Log log = LogFactory.getLog(ExtCardInfoService.class);

	/**
	 * 缓存标识码
	 */
	protected String cacheStorageKey = "ExtCardInfo";

	/**
	 * 增加ExtCardInfo
	 * 
	 * @param extCardInfo
	 */
	public void addExtCardInfo(ExtCardInfo extCardInfo) throws Exception {

		Connection conn = null;
		try {

			conn = env.getConnection();
			extCardInfoDao.add(conn, extCardInfo);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// Statement and result set are passed as null because this layer never creates them,
			// so only the connection is released.
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 更新ExtCardInfo
	 * 
	 * @param extCardInfo
	 */
	public void updateExtCardInfo(ExtCardInfo extCardInfo) throws Exception {
		Connection conn = null;

		try {

			conn = env.getConnection();
			extCardInfoDao.update(conn, extCardInfo);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 删除ExtCardInfo
	 * 
	 * @param id
	 */
	public void deleteExtCardInfo(int id) throws Exception {
		Connection conn = null;

		try {
			// The record is looked up first on its own connection, which is closed before the
			// delete connection is opened. A lookup failure is logged inside getExtCardInfoById
			// and stops the delete before it starts.
			getExtCardInfoById(id);
			conn = env.getConnection();
			extCardInfoDao.delete(conn, id);

		} finally {
			DBUtil.close(conn, null, null);
		}
	}

	/**
	 * 获得ExtCardInfo
	 * 
	 * @param id
	 * @return
	 */
	public ExtCardInfo getExtCardInfoById(int id) throws Exception {
		Connection conn = null;
		ExtCardInfo extCardInfo = null;
		try {
			conn = env.getConnection();
			// The DAO's getById result is cast, so it must be an ExtCardInfo or null for the cast
			// to succeed.
			extCardInfo = (ExtCardInfo) extCardInfoDao.getById(conn, id);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return extCardInfo;
	}

	/**
	 * 获得ExtCardInfo集合
	 * 
	 * @return
	 */
	public List<ExtCardInfo> getExtCardInfoByProcState(int procState)
			throws Exception {
		Connection conn = null;
		List<ExtCardInfo> lists = null;
		try {
			conn = env.getConnection();
			// Filtering by processing state happens in the DAO. The list is returned as the DAO
			// built it, with no copy or sorting here.
			lists = extCardInfoDao.getCardInfo(conn, procState);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return lists;
	}

	/**
	 * 更新ExtCardInfo
	 * 
	 * @param procState
	 * @param cardId
	 */
	public void updateExtCardInfoByCardId(int procState, int cardId)
			throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// Only the state and the card id reach the DAO, so no ExtCardInfo object is needed for
			// this update.
			extCardInfoDao.updateProcStatusByCardID(conn, procState, cardId);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 批量更新公CardInfo表的导入积分状态
	 * 
	 * @param procState
	 * @param saveList
	 * @throws Exception
	 */
	public void updateExtCardInfoProcStatusBatch(int procState,
			Collection<ExtCardInfo> saveList) throws Exception {

		Connection conn = null;
		try {
			conn = env.getConnection();
			// The whole collection and a single state value go to the DAO in one call on one
			// connection.
			extCardInfoDao.updateProcStatusBatch(conn, procState, saveList);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}

	}

	/**
	 * 通过会员卡的卡号取得会员卡的信息对象
	 * 
	 * @param cardNo
	 * @return
	 * @throws Exception
	 */
	public ExtCardInfo getByCardNo(String cardNo) throws Exception {

		Connection conn = null;
		ExtCardInfo extCardInfo = null;
		try {

			conn = env.getConnection();
			// Lookup is by card number rather than the numeric id, and the result is returned as
			// the DAO gives it.
			extCardInfo = extCardInfoDao.getByCardNo(conn, cardNo);

		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return extCardInfo;

	}

}
