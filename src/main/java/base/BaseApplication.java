package base;

import com.microsoft.intune.mam.client.app.MAMApplication;

/**
 * The app's application base: the Intune MAM application, which hands onCreate to onMAMCreate.
 */
public abstract class BaseApplication extends MAMApplication {
}
