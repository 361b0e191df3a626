/*
 * Pipeline stage that maps a byte array to a new one, and also carries an enabled flag and
 * options.
 */
package codec;

import java.io.IOException;

import pipeline.Options;
import pipeline.Stage;

public interface ByteTransform extends Stage
{
    boolean isEnabled();

    Options getOptions();

    byte[] transform(byte[] data) throws IOException;
}
