/*
 * Service over ExtMemberInfoDAO for member info records. It covers insert, batch save-or-update,
 * update, delete, lookup by id or processing state, and a processing-state update by card id, plus
 * a mapping from a sex code to its display label that touches no database. Each data method opens
 * a connection from the shared environment, makes its DAO calls on it, and closes it in finally.
 * Failures are logged and rethrown, except in delete, which only rethrows.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtMemberInfoDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalExtMemberInfoService {
    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    /**
     * One DAO shared by all methods; each call supplies the connection.
     */
    private ExtMemberInfoDAO extMemberInfoDao = new ExtMemberInfoDAO();
    private static Log log = LogFactory.getLog(LocalExtMemberInfoService.class);
    protected String cacheStorageKey = "ExtMemberInfo";


    /**
     * Inserts one member record on its own connection, closing it even when add throws.
     */
    public void addExtMemberInfo(ExtMemberInfo extMemberInfo) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extMemberInfoDao.add(conn, extMemberInfo);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    /**
     * saveList is inserted in a single DAO batch, then each record of updateList is updated, on one
     * connection. Null or empty lists write nothing, though a connection is still opened and closed.
     */
    public void saveOrUpdateByBatch(Collection<ExtMemberInfo> saveList, Collection<ExtMemberInfo> updateList) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            //批量添加
            if (saveList != null && saveList.size() > 0) {
                extMemberInfoDao.addBatch(conn, saveList);
            }
            // No size check is needed, because an empty updateList simply makes the loop run zero
            // times. Updates follow the batch insert on the same connection, one DAO call per
            // record.
            if (updateList != null) {
                for (ExtMemberInfo extMemberInfo : updateList) {
                    extMemberInfoDao.update(conn, extMemberInfo);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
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

    /**
     * Errors from the delete are not logged here; they go straight to the caller after the finally
     * closes the connection.
     */
    public void deleteExtMemberInfo(int id) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extMemberInfoDao.delete(conn, id);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    public ExtMemberInfo getExtMemberInfoById(int id) throws Exception {
        Connection conn = null;
        ExtMemberInfo extMemberInfo = null;
        try {
            if (extMemberInfo == null) {
                conn = env.getConnection();
                // The cast shows that the DAO's getById returns a wider type than ExtMemberInfo.
                extMemberInfo = (ExtMemberInfo) extMemberInfoDao.getById(conn, id);
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return extMemberInfo;
    }

    /**
     * Maps codes 0, 1 and 2 to their labels. Any other value, negatives included, matches no case
     * and returns the empty string the method starts with.
     */
    public String getSexNameById(int sexId) throws Exception {
        String strSex = "";
        try {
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strSex;
    }

    public List<ExtMemberInfo> getExtMemberInfoByProcState(int procState) throws Exception {
        Connection conn = null;
        List<ExtMemberInfo> lists = null;
        try {
            if (lists == null) {
                conn = env.getConnection();
                // The DAO's list for this processing state is returned unchanged.
                lists = extMemberInfoDao.getMemberInfo(conn, procState);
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
     * The new state comes first and the card id second; since both are int, swapping them compiles
     * but updates the wrong record.
     */
    public void updateExtMemberInfoByCardId(int procState, int cardId) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            extMemberInfoDao.updateProcStatusByCardId(conn, procState, cardId);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }


}
