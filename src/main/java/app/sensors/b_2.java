/*
 * Static Play services handles for the auth proxy API: a client key, the f_2 builder, the Api
 * built from both, and a ProxyApi instance.
 */
package app.sensors;

public abstract class b_2 {
    public static final com.google.android.gms.common.api.Api.ClientKey c = new com.google.android.gms.common.api.Api.ClientKey();
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder d = new f_2();

    public static final com.google.android.gms.common.api.Api a = new com.google.android.gms.common.api.Api("Auth.PROXY_API", d, c);
    public static final com.google.android.gms.auth.api.proxy.ProxyApi b = new com.google.android.gms.internal.auth.zzbt();
}
