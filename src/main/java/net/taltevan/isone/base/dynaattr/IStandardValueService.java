/*
 * Declares the contract for an object's standard values: listing them as a sort list, fetching one
 * by id, and adding, updating, deleting and reordering them by position. Each object can also hold
 * a standard value config, which is readable directly or through a config id as inherited data.
 * Every method throws a checked Exception.
 */
package net.taltevan.isone.base.dynaattr;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IStandardValueService {

    public ISortList getStandardValues(String objId) throws Exception;


    public JSONObject getValue(String valueId) throws Exception;



    public String addStandardValue(String objId, JSONObject jvalue) throws Exception;


    public String updateStandardValue(String objId, JSONObject jvalue) throws Exception;

    public void deleteStandardValue(String objId, String valueId) throws Exception;

    public void saveStandardValueConfig(String objId, JSONObject jdef) throws Exception;

    public void saveStandardValueConfig(String objId, String configID, JSONObject jdef) throws Exception;

    public JSONObject getStandardValueConfig(String objId) throws Exception;

    public void deleteStandardValueConfig(String objId) throws Exception;

    public JSONObject getInheritedConfig(String objId, String configId) throws Exception;

    /**
     * Returns a raw List, so callers must cast its elements themselves.
     */
    public List getInheritedStandardValues(String objId, String configId) throws Exception;

    /**
     * Overloads: one takes only an array of parameters, the other takes an object id with a JSON
     * filter and key names.
     */
    public List<JSONObject> getStandardValues(String[] param) throws Exception;

    public List<JSONObject> getStandardValues(String objId, JSONObject filter, String key[]) throws Exception;

    public String getNewValueId() throws Exception;

    public void updatePosForObj(String objId, int pos, String valueId) throws Exception;

    /**
     * Two ways to find a position: by a path string, or by a JSON key together with a value id.
     */
    public int getPos(String objId, String path) throws Exception;
    public int getPos(String objId, JSONObject key, String valueId) throws  Exception;














}
