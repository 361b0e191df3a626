package app.base;

final class ValuesFactory {
    public static final ValuesFactory INSTANCE = new ValuesFactory();

    private ValuesFactory() {
    }

    public final static ValueTriple create() {
        return new ValueTriple(2, 1, 0);
    }
}
