/*
 * Named channel that exposes its underlying transport connection and a close operation.
 */
package channel;

import transport.Connection;

public interface Channel
{
    public String            getName();
    public Connection        getConnection();
    public void              close();
}
