package net.taltevan.isone.modules.email.impl.spread;

/**
 * Data type of the Spread web service. The project never reads or fills its fields.
 */
public class Server implements java.io.Serializable {
}
