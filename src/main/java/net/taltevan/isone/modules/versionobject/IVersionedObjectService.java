package net.taltevan.isone.modules.versionobject;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * The interface for a service that can hold versioned object.
 * When there's user checkout an object, a copy is made then.
 * If the user want to persist the objects changes, there's checkin
 * operation to be invoked.
 * The checkin operation will first copy the head object to an older
 * history version, then use the latest object to replace the head object.
 */
public interface IVersionedObjectService {

    /**
     * Suffixes added to an object id to form storage keys: objId_cko holds the checked-out copy,
     * objId_hd the head.
     */
    public static final String CHECK_OUT = "cko";
    public static final String HEAD = "hd";

    public JSONObject getObject(String objId, String versionId) throws Exception;

    /**
     * False if the object is already checked out or nothing is stored for the requested version.
     */
    public boolean checkOut(String objId, String userId, String versionId) throws Exception;

    public boolean isCheckedOut(String objId) throws Exception;

    public JSONObject update(String objId, JSONObject jobj, String userId) throws Exception;

    public boolean checkin(String objId, String userId) throws Exception;

    public ISortList getAllVersions(String objId) throws Exception;

    public JSONObject getCheckedOutCopy(String objId) throws Exception;

    public JSONObject getHeadCopy(String objId) throws Exception;

    /**
     * With initialCheckOut false the object is checked in at once and becomes the head.
     */
    public void addObject(JSONObject jobj, String id, String userId, boolean initialCheckOut) throws Exception;

    public void deleteCheckOutObject(String id, String userId) throws Exception;

    /**
     * Get the checkout copy or head copy of an array of objects.
     * if the object is checked out,then the checkout copy is retrieved,
     * otherwise the head copy is retrieved(i.e. The checkout copy is actually
     * a replacement of the head copy.)
     * The object retrieved will have a property of "checkedout",tells wether the
     * version returned is a checked out version
     *
     * @param ids The ids of the objects
     * @return The copies of each objects
     */
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception;

}
