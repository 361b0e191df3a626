// Stand-in for the Intune MAM SDK's MAMLogHandlerWrapper: where the app adds handlers for the SDK's log records.
package com.microsoft.intune.mam.log;

import java.util.logging.Handler;

public interface MAMLogHandlerWrapper {
    void addHandler(Handler handler, boolean wantsPII);

    void removeHandler(Handler handler);
}
