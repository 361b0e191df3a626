/*
 * Interface that resolves, reads or defaults a value, each returned as Object.
 */
package config;

import model.Element;
import schema.Field;
import schema.Spec;

public interface ValueProvider {

    Object resolve(Object spec, Field field, Element element);

    Object read(Spec spec, Element element);

    Object getDefaultValue();

}
