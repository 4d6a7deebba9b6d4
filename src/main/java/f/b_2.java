package f;

/** A feature that no framework version has: only the WebView provider can support it. */
public class b_2 extends c_2 {
    b_2(String a) {
        super(a);
    }

    @Override
    public final boolean a() {
        return false;
    }
}
