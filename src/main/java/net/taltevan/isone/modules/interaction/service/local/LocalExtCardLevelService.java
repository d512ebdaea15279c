/*
 * Service over ExtCardLevelDAO for card level records. These records are addressed by a pair of
 * values, the card class id and the card type level, rather than by a single id. Each method opens
 * a connection from the shared environment, makes one DAO call on it, and closes it in finally.
 * Failures are logged and rethrown, except in delete, which rethrows without logging.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardLevelDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalExtCardLevelService {

    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    /**
     * Shared by all methods; each call hands it a fresh connection.
     */
    private ExtCardLevelDAO extCardLevelDao = new ExtCardLevelDAO();
    private static Log log = LogFactory.getLog(LocalExtCardLevelService.class);
    protected String cacheStorageKey = "ExtCardLevel";


    /**
     * Inserts one level record on its own connection; the record's own fields carry its key.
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
            DBUtil.close(conn, null, null);
        }
    }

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
     * The two ints together form the key, and both are int, so passing them in the wrong order
     * compiles but addresses another row. There is no catch here, so errors are not logged by this
     * class.
     */
    public void deleteExtCardLevel(int cardClassId, int cardTypeLevel) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardLevelDao.delete(conn, cardClassId, cardTypeLevel);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    /**
     * Looks up the row for the class id and type level pair. The cast shows that getById returns a
     * wider type.
     */
    public ExtCardLevel getExtCardLevelById(int cardClassId, int cardTypeLevel) throws Exception {
        Connection conn = null;
        ExtCardLevel extCardLevel = null;
        try {
            conn = env.getConnection();
            extCardLevel = (ExtCardLevel) extCardLevelDao.getById(conn, cardClassId, cardTypeLevel);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return extCardLevel;
    }

    /**
     * Returns the DAO's list for this processing state as it comes, with no copying or filtering
     * here.
     */
    public List<ExtCardLevel> getExtCardLevelByProcState(int procState) throws Exception {
        Connection conn = null;
        List<ExtCardLevel> lists = null;
        try {
            conn = env.getConnection();
            lists = extCardLevelDao.getCardLevel(conn, procState);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return lists;
    }

    /**
     * The row is chosen by card class id and card type level, not by a card id, and procState goes
     * to the DAO first.
     */
    public void updateExtCardLevelByCardId(int procState, int cardClassID, int cardTypeLevel) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardLevelDao.updateProcStatus(conn, procState, cardClassID, cardTypeLevel);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

}
