/*
 * A name and value that HttpClient.encodeParameters URL-encodes as name=value, with a null value
 * sent as empty.
 */
package net.taltevan.thirdinterface.kaixin.http;

/**
 * One name/value pair of a request.
 */
public class PostParameter {
    String name;
    String value;

    public PostParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
