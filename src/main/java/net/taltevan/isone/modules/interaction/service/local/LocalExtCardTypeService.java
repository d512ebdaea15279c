/*
 * Service over ExtCardTypeDAO for card type records, covering insert, update, delete, lookup by id
 * or processing state, and a processing-state update keyed by card type. Each method opens a
 * connection from the shared environment, makes one DAO call, and closes the connection in
 * finally. Failures are logged and rethrown, except in delete, which rethrows without logging.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardTypeDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalExtCardTypeService {

    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    /**
     * Shared by every method; the connection is supplied per call.
     */
    private ExtCardTypeDAO extCardTypeDao = new ExtCardTypeDAO();
    private static Log log = LogFactory.getLog(LocalExtCardTypeService.class);
    protected String cacheStorageKey = "ExtCardType";

    /**
     * 插入
     */
    public void addExtCardType(ExtCardType extCardType) throws Exception {
        Connection conn = null;
        try {
            // A new connection is opened for this single insert and closed in finally, even when
            // add throws.
            conn = env.getConnection();
            extCardTypeDao.add(conn, extCardType);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }


    /**
     * 修改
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
     * 删除
     */
    public void deleteExtCardType(int id) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            // With no catch block, a failure here reaches the caller unlogged; the connection is
            // still closed.
            extCardTypeDao.delete(conn, id);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }


    /**
     * 查询
     */
    public ExtCardType getExtCardTypeById(int id) throws Exception {

        Connection conn = null;
        ExtCardType extCardType = null;
        try {
            conn = env.getConnection();
            // The cast shows that getById returns a wider type than ExtCardType.
            extCardType = (ExtCardType) extCardTypeDao.getById(conn, id);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }

        return extCardType;
    }

    public List<ExtCardType> getExtCardTypeByProcState(int procState) throws Exception {

        Connection conn = null;
        List<ExtCardType> lists = null;
        try {
            conn = env.getConnection();
            // Returns the DAO's list for this processing state, unchanged.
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
     * The second int identifies a card type and goes to the DAO after procState. Because both
     * arguments are int, their order is not checked by the compiler.
     */
    public void updateExtCardTypeByCardId(int procState, int cardType) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardTypeDao.updateProcStatusByCardID(conn, procState, cardType);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

}
