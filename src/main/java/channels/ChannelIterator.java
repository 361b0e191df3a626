/*
 * Declares channel iteration, in which hasNext takes a Continuation and next returns an element.
 */
package channels;

import kotlin.coroutines.Continuation;

public interface ChannelIterator {
    Object hasNext(Continuation continuation);

    Object next();
}
