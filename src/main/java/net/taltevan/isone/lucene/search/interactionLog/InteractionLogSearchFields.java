/*
 * Field names shared by the interaction-log document and query builders. A value indexed under a
 * name is found only by a query on that same name, so changing one means reindexing.
 */
package net.taltevan.isone.lucene.search.interactionLog;

public class InteractionLogSearchFields {

    public static final String LOG_ID = "id";
    public static final String LOG_TYPE = "logType";
    public static final String INFO = "info_text";
    public static final String EXCEPTION ="exception_text" ;
    public static final String OBJ_ID = "objId";
    public static final String OBJ_TYPE = "objType";
    public static final String ACTION_TIME = "actionTime";
    public static final String LOG_ACTION = "logAction";
    public static final String STATE = "state";
    public static final String LOGIN_ID = "loginId_text";
    public static final String U_IP = "u_ip";

}
