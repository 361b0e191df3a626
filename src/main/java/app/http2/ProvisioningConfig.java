package app.http2;

/**
 * Default provisioning host, used until the registry's transportProvisioningHost says otherwise.
 * It names the server's stand-in on this machine (stubs/server).
 */
public final class ProvisioningConfig
{
    public static final String provisioningHost = "localhost:8443";

    private ProvisioningConfig()
    {
    }
}
