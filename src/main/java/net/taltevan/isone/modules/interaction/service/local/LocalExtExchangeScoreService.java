/*
 * Builds and stores exchange score records. Two builders fill an ExtExchangeScore, either from an
 * account-log JSON object and a card-info JSON object or from plain values, and each gives the
 * record processing status 0 and a fresh id from the pigeon id generator under the key
 * ExtExchangeScore. The matching add overloads build a record and pass it to the bean overload,
 * which owns the connection. setPigeon has to be called before any build, because both builders
 * dereference pigeon. Delete and lookup by id each use a connection of their own.
 */
package net.taltevan.isone.modules.interaction.service.local;

import java.sql.Connection;
import java.sql.Timestamp;

import net.taltevan.isone.modules.interaction.base.EnvironmentOfLocalInteraction;
import net.taltevan.isone.modules.interaction.bean.ExtExchangeScore;
import net.taltevan.isone.modules.interaction.common.DBUtil;
import net.taltevan.isone.modules.interaction.dao.ExtExchangeScoreDAO;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class LocalExtExchangeScoreService {
    private EnvironmentOfLocalInteraction env = EnvironmentOfLocalInteraction.getEnv();
    private ExtExchangeScoreDAO ExtExchangeScoreDao = new ExtExchangeScoreDAO();
    private static Log log = LogFactory.getLog(LocalExtExchangeScoreService.class);
    protected String cacheStorageKey;
    /**
     * Null until setPigeon is called; both builders call it to generate ids.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void addExtExchangeScore(JSONObject jAccountLog, JSONObject jCardInfo) throws Exception {
        // Builds the record first, which draws an id, and then inserts it; if the build throws,
        // nothing is inserted.
        addExtExchangeScore(buildExchangeScore(jAccountLog, jCardInfo));

    }

    public ExtExchangeScore buildExchangeScore(JSONObject jAccountLog, JSONObject jCardInfo) throws Exception {
        ExtExchangeScore extExchangeScore = new ExtExchangeScore();
        // optInt returns 0 when the card info has no usable id, so a missing key gives cardId 0
        // rather than an exception.
        extExchangeScore.setCardId(jCardInfo.optInt("id"));
        // transactionTime is read as milliseconds since the epoch; a missing key gives 0, which is
        // the epoch start.
        extExchangeScore.setExchangeTime(new Timestamp(jAccountLog.optLong("transactionTime")));
        extExchangeScore.setMemo(jAccountLog.optString("transactionReason"));
        extExchangeScore.setProcStatus(0);
        // optDouble falls back to 0 when the value is absent or not numeric. The double is then
        // narrowed to float, so a value such as 12.3456789012 is stored as about 12.345679.
        extExchangeScore.setScore((float) jAccountLog.optDouble("transactionAmount", 0));
        // The generated id is narrowed to int, so it is kept exactly only while it stays within
        // int range.
        extExchangeScore.setId((int) pigeon.getIdGenerator().getId("ExtExchangeScore"));

        return extExchangeScore;

    }

    public void addExtExchangeScore(int cardId, Timestamp transactionTime, String transactionReason, float transactionAmount) throws Exception {
        // This overload takes plain values instead of JSON and follows the same build-then-insert
        // order.
        addExtExchangeScore(buildExchangeScore(cardId, transactionTime, transactionReason, transactionAmount));

    }

    public ExtExchangeScore buildExchangeScore(int cardId, Timestamp transactionTime, String transactionReason, float transactionAmount) throws Exception {
        ExtExchangeScore extExchangeScore = new ExtExchangeScore();
        extExchangeScore.setCardId(cardId);
        extExchangeScore.setExchangeTime(transactionTime);
        extExchangeScore.setMemo(transactionReason);
        extExchangeScore.setProcStatus(0);
        // The amount arrives here as a float, and the JSON overload narrows its double to a float too.
        extExchangeScore.setScore(transactionAmount);
        extExchangeScore.setId((int) pigeon.getIdGenerator().getId("ExtExchangeScore"));

        return extExchangeScore;

    }

    /**
     * The insert itself. Both other add overloads end here after building the record, and this
     * overload opens, uses and closes the connection.
     */
    public void addExtExchangeScore(ExtExchangeScore ExtExchangeScore) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            ExtExchangeScoreDao.add(conn, ExtExchangeScore);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    public void deleteExtExchangeScore(int id) throws Exception {
        Connection conn = null;
        try {
            conn = env.getConnection();
            // There is no catch, so a delete failure reaches the caller without being logged here.
            ExtExchangeScoreDao.delete(conn, id);
        } finally {
            DBUtil.close(conn, null, null);
        }
    }

    public ExtExchangeScore getExtExchangeScoreById(int id) throws Exception {
        Connection conn = null;
        ExtExchangeScore extExchangeScore = null;
        try {
            if (extExchangeScore == null) {
                conn = env.getConnection();
                extExchangeScore = (ExtExchangeScore) ExtExchangeScoreDao.getById(conn, id);
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            DBUtil.close(conn, null, null);
        }
        return extExchangeScore;

    }

}
