/*
 * Builds a platform ClearCredentialStateRequest by passing a Bundle straight to its constructor.
 */
package R;

import android.credentials.ClearCredentialStateRequest;
import android.os.Bundle;

public abstract class ClearCredentialStateRequests {
    public static ClearCredentialStateRequest create(Bundle bundle) {
        return new ClearCredentialStateRequest(bundle);
    }
}
