package schema;

/**
 * A spec that describes the values of an element.
 */
public interface Spec {
}
