/*
 * Named network connection types; NONE, DEFAULT and WIFI are shared constants, each built from its
 * name through NamedValue.
 */
package app.http2;

import acorn.core.NamedValue;

public class ConnectionType extends NamedValue
{
    public ConnectionType(String value)
    {
        super(value);
    }

    public static final ConnectionType NONE    = new ConnectionType("NONE");
    public static final ConnectionType DEFAULT = new ConnectionType("DEFAULT");
    public static final ConnectionType WIFI    = new ConnectionType("WIFI");
}
