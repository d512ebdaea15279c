/*
 * Provides create, read, update and delete for ExtMemberInfo rows, plus a lookup by processing
 * state and batch or per-card changes of that state. Each database method takes a new connection
 * from the shared interaction environment, hands it to a single ExtMemberInfoDAO call and closes
 * it in finally, so no connection outlives the call. Failures are logged and rethrown, except in
 * deleteExtMemberInfo, which rethrows without logging.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtMemberInfoDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtMemberInfoService  {

	/**
	 * The environment is fetched once when the service is created and supplies the connection for
	 * every call.
	 */
	private EnvironmentOfInteraction env= EnvironmentOfInteraction.getEnv();
	private ExtMemberInfoDAO extMemberInfoDao = new ExtMemberInfoDAO();
	private static Log log = LogFactory.getLog(ExtMemberInfoService.class);
	
    protected String cacheStorageKey = "ExtMemberInfo";
	
	public void addExtMemberInfo(ExtMemberInfo extMemberInfo) throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			extMemberInfoDao.add(conn, extMemberInfo);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// Closing in finally releases the connection even when the DAO throws; only the
			// connection is passed for closing.
			DBUtil.close(conn, null, null);
		}
	}
	
	public void updateExtMemberInfo(ExtMemberInfo extMemberInfo) throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			extMemberInfoDao.update(conn, extMemberInfo);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
	}
	
	public void deleteExtMemberInfo(int id) throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// Unlike the other writes, an error here propagates without being logged.
			extMemberInfoDao.delete(conn, id);
		} finally {
			DBUtil.close(conn, null, null);
		}
	}
	
	public ExtMemberInfo getExtMemberInfoById(int id) throws Exception {

		ExtMemberInfo extMemberInfo = null;
		Connection conn = null;
		try {
			// extMemberInfo is always null at this point, so the DAO is always queried and its
			// result is cast to ExtMemberInfo.
			if(extMemberInfo == null){
				conn = env.getConnection();
				extMemberInfo = (ExtMemberInfo) extMemberInfoDao.getById(conn, id);
			}
		} catch (Exception e) {
			log.error(e);
			throw e;
		}finally {
			DBUtil.close(conn, null, null);
		}
		return extMemberInfo;
	}

	public String getSexNameById(int sexId) throws Exception {

		String strSex = "";
		try {
			// 0 maps to male, 1 to female and 2 to undisclosed; any other id returns an empty
			// string.
			switch (sexId) {
				case 0:
					strSex = "男";
					break;

				case 1:
					strSex = "女";
					break;

				case 2:
					strSex = "保密";
					break;

				default:

					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strSex;
	}

	/**
	 * 批量更新ExtMemberInfo的处理状态
	 * @param saveList
	 * @throws Exception
	 */
	public void updateExtMemberInfoProcStatusBatch(int procState, Collection<ExtMemberInfo> saveList) throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// Every row in saveList gets the same procState through one connection and a single
			// DAO call.
			extMemberInfoDao.updateProcStatusBatch(conn, procState, saveList);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
	}

	/**
	 * 通过状态码查询ExtMemberInfo
	 * @throws Exception
	 */
	public List<ExtMemberInfo> getExtMemberInfoByProcState(int procState) throws Exception {
		Connection conn = null;
		List<ExtMemberInfo> lists = null;
		try {
			conn = env.getConnection();
			lists =  extMemberInfoDao.getMemberInfo(conn, procState);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
		return lists;
	}

	public void updateExtMemberInfoByCardId(int procState, int cardId) throws Exception {
		Connection conn = null;
		try {
			conn = env.getConnection();
			// Sets procState on the rows matched by cardId in one DAO call.
			extMemberInfoDao.updateProcStatusByCardId(conn, procState, cardId);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			DBUtil.close(conn, null, null);
		}
	}
}
