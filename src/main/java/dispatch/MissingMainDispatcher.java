/*
 * Abstract dispatcher type that also offers Delay; isMissingDispatcher checks for it.
 */
package dispatch;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

abstract class MissingMainDispatcher extends MainCoroutineDispatcher implements Delay {
}
