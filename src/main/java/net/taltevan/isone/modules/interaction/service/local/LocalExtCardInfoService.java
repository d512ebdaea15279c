/*
 * Wraps ExtCardInfoDAO so that callers can add, batch-save, update, delete and look up card info
 * records, and set a record's processing state by card id. Every method takes a connection from
 * the shared EnvironmentOfLocalInteraction, runs its DAO work on it, and closes it in a finally
 * block, so no connection is kept between calls. Failures are logged and rethrown unchanged. The
 * delete method is the exception: it rethrows without logging its own errors.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardInfoDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalExtCardInfoService {

    /**
     * Environment returned by getEnv when the service is built; every connection used by this
     * class comes from its getConnection.
     */
    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    /**
     * One DAO instance serves all methods and receives the connection as its first argument on
     * each call.
     */
    private ExtCardInfoDAO extCardInfoDao = new ExtCardInfoDAO();
    private static Log log = LogFactory.getLog(LocalExtCardInfoService.class);
    protected String cacheStorageKey = "ExtCardInfo";


    /**
     * Inserts one record on a connection of its own; on failure the exception is logged and
     * rethrown, and the connection is closed in both cases.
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
            // Only the connection is passed to DBUtil.close; no statement or result set is created
            // at this level, hence the two nulls.
            DBUtil.close(conn, null, null);
        }
    }

    /**
     * saveList is written as one DAO batch, then each record of updateList is updated, on one
     * connection. Null or empty lists write nothing, but a connection is still opened and closed.
     */
    public void saveOrUpdateByBatch(Collection<ExtCardInfo> saveList, Collection<ExtCardInfo> updateList) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            //批量添加
            if (saveList != null && saveList.size() > 0) {
                extCardInfoDao.addBatch(conn, saveList);
            }
            // Unlike saveList, an empty updateList needs no size check because the loop runs zero
            // times. Updates go one record at a time, after the batch insert and on the same
            // connection.
            if (updateList != null) {
                for (ExtCardInfo extCardInfo : updateList) {
                    extCardInfoDao.update(conn, extCardInfo);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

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

    public void deleteExtCardInfo(int id) throws Exception {
        Connection conn = null;
        try {
            // The record is looked up first, on a connection that the lookup opens and closes
            // itself; if that lookup throws, the exception has already been logged and it
            // propagates before the delete opens its connection.
            this.getExtCardInfoById(id);
            conn = env.getConnection();
            extCardInfoDao.delete(conn, id);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    public ExtCardInfo getExtCardInfoById(int id) throws Exception {
        Connection conn = null;
        ExtCardInfo extCardInfo = null;
        try {
            conn = env.getConnection();
            // The cast shows that the DAO's getById is declared with a wider return type than
            // ExtCardInfo.
            extCardInfo = (ExtCardInfo) extCardInfoDao.getById(conn, id);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return extCardInfo;
    }

    public List<ExtCardInfo> getExtCardInfoByProcState(int procState) throws Exception {
        Connection conn = null;
        List<ExtCardInfo> lists = null;
        try {
            conn = env.getConnection();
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
     * Both parameters are int, with procState first and cardId second, so swapping them still
     * compiles but writes to a different record.
     */
    public void updateExtCardInfoByCardId(int procState, int cardId) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardInfoDao.updateProcStatusByCardID(conn, procState, cardId);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    /**
     * Looks up a single record by card number on its own connection, and returns whatever the DAO
     * yields.
     */
    public ExtCardInfo getByCardNo(String cardNo) throws Exception {
        Connection conn = null;
        ExtCardInfo extCardInfo = null;
        try {
            conn = env.getConnection();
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
