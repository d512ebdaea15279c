/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

public class SortField {

    /** STRING and STRING_VAL compare values as text, the others as numbers; SCORE and DOC sort by relevance and index order. */
    public enum Type {
        SCORE, DOC, STRING, INT, FLOAT, LONG, DOUBLE, STRING_VAL
    }

    private String field;
    private Type type = Type.STRING;
    private boolean reverse;

    public SortField() {
    }

    public SortField(String field, Type type, boolean reverse) {
        this.field = field;
        this.type = type;
        this.reverse = reverse;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
