/*
 * Wraps a Runnable as a ScheduledTask. run calls the block as it is, and toString prints the
 * block's class name, its hex address, the submission time and the formatted blocking flag.
 */
package scheduling;

import kotlinx.coroutines.DebugStringsKt;

final class TaskRunnable extends ScheduledTask {
    public final Runnable block;

    public TaskRunnable(Runnable block, long submissionTime, boolean isBlocking) {
        super(submissionTime, isBlocking);
        this.block = block;
    }

    @Override
    public void run() {
        block.run();
    }

    @Override
    public String toString() {
        return "Task[" + DebugStringsKt.getClassSimpleName(block) + '@' + DebugStringsKt.getHexAddress(block) + ", "
                + submissionTime + ", " + FluxSettings.formatFlag(blocking) + ']';
    }
}
