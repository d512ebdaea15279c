/*
 * Declares the contract for dynamic attributes: creating, updating, saving and fetching attribute
 * JSON objects by id, issuing new ids, and keeping attributes in named groups exposed as sort
 * lists or JSON lists. Every method can throw a checked Exception, so callers must handle failures
 * of the backing store.
 */
package net.taltevan.isone.base.dynaattr;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IDynaAttrService {

    /**
     * String codes naming each kind of attribute value: text, decimal, a single picture, picture
     * and file lists, dates, date and decimal ranges, and single column.
     */
    public static final String ATTRTYPE_TEXT = "attrtype_text";
    public static final String ATTRTYPE_DECIMAL = "attrtype_decimal";
    public static final String ATTRTYPE_PIC = "attrtype_pic";
    public static final String ATTRTYPE_PICLIST = "attrtype_piclist";
    public static final String ATTRTYPE_FILELIST = "attrtype_filelist";
    public static final String ATTRTYPE_DATE = "attrtype_date";
    public static final String ATTRTYPE_DATE_RANGE = "attrtype_date_range";
    public static final String ATTRTYPE_DECIMAL_RANGE = "attrtype_decimal_range";
    public static final String ATTRTYPE_SINGLECOLUMN = "attrtype_singlecolumn";

    public List<JSONObject> getAttrTypes() throws Exception;

    /**
     * Returns a String, which callers can take as the new attribute's id.
     */
    public String addAttr(JSONObject jattr) throws Exception;

    public void updateAttr(String attrId, JSONObject jattr) throws Exception;
    public String saveAttr(JSONObject jattr) throws Exception;


    public JSONObject getAttr(String attrId) throws Exception;

    public String newId() throws Exception;

    public void addOrUpdateAttrToGroup(String attrGroup, JSONObject jattr) throws Exception;

    /**
     * Returns the group's attributes as a sort list, while getGroupAttrs returns them as JSON
     * objects.
     */
    public ISortList getAttrList(String attrLisktId) throws Exception;

    public ISortList getAllAttrs() throws Exception;

    public List<JSONObject> getGroupAttrs(String attrListId) throws Exception;

    /**
     * The three column-scoped lookups take a column id and return the matching attributes as JSON
     * objects.
     */
    public List<JSONObject> getInventoryPropertyAttrs(String columnId) throws Exception;

    public List<JSONObject> getImportantPropertyAttrs(String columnId) throws Exception;

    public List<JSONObject> getInputOnlyPropertyAttrs(String columnId) throws Exception;

    public void deleteAttrFromGroup(String attrGroup, String attrId) throws Exception;



}
