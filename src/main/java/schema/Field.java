package schema;

/**
 * A field of a spec.
 */
public interface Field {
}
