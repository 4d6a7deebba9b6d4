package f;

/** The feature table; loading this class registers its entries. */
public final class l {
    public static final b_2 a = new b_2("WEB_MESSAGE_LISTENER");

    private l() {}
}
