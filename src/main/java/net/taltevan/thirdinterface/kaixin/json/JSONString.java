package net.taltevan.thirdinterface.kaixin.json;

/**
 * The <code>JSONString</code> interface is implemented by classes that
 * produce their own JSON text.
 */
public interface JSONString {
    /**
     * The <code>toJSONString</code> method allows a class to produce it's own JSON 
     * serialization. 
     * 
     * @return A JSON text.
     */
    public String toJSONString();
}
