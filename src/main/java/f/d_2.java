package f;

/** A WebView feature that is supported on some devices only. */
public interface d_2 {
    boolean isSupported();
}
