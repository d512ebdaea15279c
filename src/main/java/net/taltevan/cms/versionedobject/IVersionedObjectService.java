package net.taltevan.cms.versionedobject;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IVersionedObjectService {
    /**
     * Returns a version of an object.
     * @param objId the objId
     * @param versionId the versionId, "head" means the newest version.
     * @return JSONObject object
     * @throws Exception exception
     */
	JSONObject getObject( String objId ,String versionId )throws Exception;
	
	/**
	 * 
	 * @param objId the objId
	 * @param userId the current userId
	 * @param versionId the versionId
	 * @return true if checkout success.
	 * @throws Exception exception
	 */
	boolean checkOut( String objId , String userId , String versionId )throws Exception;
	
	boolean isCheckedOut( String objId )throws Exception;
	
	JSONObject update( String objId , JSONObject jobj , String userId )throws Exception;
	
	/**
	 * 
	 * @param obidId the objId
	 * @param userId the current userId
	 * @return true if checkin success.
	 * @throws Exception exception
	 */
	boolean checkin(String obidId , String userId)throws Exception;
	
	/**
	 * 
	 * @param objId the objId
	 * @return all versions.
	 * @throws Exception exception
	 */
	ISortList getAllVersions( String objId )throws Exception;
}
