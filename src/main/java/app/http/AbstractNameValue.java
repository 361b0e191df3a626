/*
 * Abstract base that joins the name/value contract with Java serialization; it adds no members.
 */
package app.http;

import java.io.Serializable;

public abstract class AbstractNameValue implements NameValue, Serializable {

}
