package app.http;

import java.io.Serializable;

import org.apache.hc.core5.net.c_2;

/**
 * Declares no members; subclasses supply the methods and any fields must stay serializable.
 */
public abstract class AbstractNameValue implements c_2, Serializable {

}
