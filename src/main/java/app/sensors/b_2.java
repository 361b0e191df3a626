package app.sensors;

public abstract class b_2 {
    public static final r3.a_2.g_2 c = new r3.a_2.g_2();
    private static final r3.a_2.a_3 d = new f_2();

    /**
     * c and d must stay declared above a, which is built from them.
     */
    public static final r3.a_2 a = new r3.a_2("Auth.PROXY_API", d, c);
    public static final l3.a_2 b = new G3.d_2();
}
