/*
 * Service over ExtCardScoreDAO for card score records. It covers insert, update, delete, lookup by
 * id or processing state, updates of processing state and effective score by card id, and a batch
 * save-or-update. Each method takes one connection from the shared environment, makes its DAO
 * calls on that connection alone, and closes it in finally. Errors are logged and rethrown, except
 * in delete, which only rethrows.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtCardScoreDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalExtCardScoreService {
    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    /**
     * Single DAO instance; every method passes it the connection it should use.
     */
    private ExtCardScoreDAO extCardScoreDao = new ExtCardScoreDAO();
    private static Log log = LogFactory.getLog(LocalExtCardScoreService.class);
    protected String cacheStorageKey = "ExtCardScore";


    /**
     * Inserts one score record, logging and rethrowing any failure; the connection is closed
     * either way.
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
     * Without a catch, a delete failure goes to the caller unlogged, and the finally still closes
     * the connection.
     */
    public void deleteExtCardScore(int id) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardScoreDao.delete(conn, id);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    public ExtCardScore getExtCardScoreById(int id) throws Exception {
        Connection conn = null;
        ExtCardScore extCardScore = null;
        try {
            if (extCardScore == null) {
                conn = env.getConnection();
                // The cast shows that the DAO's getById is declared with a wider type than
                // ExtCardScore.
                extCardScore = (ExtCardScore) extCardScoreDao.getById(conn, id);
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return extCardScore;
    }

    public List<ExtCardScore> getExtCardScoreByProcState(int procState) throws Exception {
        Connection conn = null;
        List<ExtCardScore> lists = null;
        try {
            if (lists == null) {
                conn = env.getConnection();
                // The list comes back from the DAO for this processing state and is returned as it
                // is.
                lists = extCardScoreDao.getCardScore(conn, procState);
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return lists;
    }

    /**
     * The new state comes first and the card id second; both are int, so the order must be kept by
     * hand.
     */
    public void updateExtCardScoreByCardId(int procState, int cardId) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardScoreDao.updateProcStatusByCardId(conn, procState, cardId);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    /**
     * The score comes before the card id. The float value is handed to the DAO as it is, so its
     * precision is float precision.
     */
    public void updateEffectiveScoreByCardId(float cardScore, int cardId) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extCardScoreDao.updateEffectiveScoreByCardId(conn, cardScore, cardId);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }


    /**
     * saveList is inserted as one DAO batch and each entry of updateList is updated, on a single
     * connection. When both are null or empty nothing is written, but a connection is still opened
     * and closed.
     */
    public void saveOrUpdateByBatch(Collection<ExtCardScore> saveList, Collection<ExtCardScore> updateList) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            //批量添加
            if (saveList != null && saveList.size() > 0) {
                extCardScoreDao.addBatch(conn, saveList);
            }
            // This version also checks updateList's size. The effect is the same as a bare null
            // check, because an empty collection would make the loop run zero times.
            if (updateList != null && updateList.size() > 0) {
                for (ExtCardScore extCardScore : updateList) {
                    // Each update runs as its own DAO call on the shared connection, after the
                    // whole saveList batch has been sent.
                    extCardScoreDao.update(conn, extCardScore);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

}
