/*
 * Checks that a ManagedTask subclass, once activated, is the task the EventDispatcher hands
 * messages to. Sent and posted messages and events must run one at a time on the task's own
 * thread, in the order they were queued, and closing must unregister the task and end its thread.
 * Recorder logs each handled item with the thread it ran on and counts down a latch. The test
 * awaits that latch before it reads the logs.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagedTaskTest {

    static class Note extends TaskMessage {
        final String text;

        Note(String text) {
            this.text = text;
        }
    }

    static class Recorder extends ManagedTask {
        final List<String> handled = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        /**
         * The test queues four items, three Notes and one event, and each of them counts down
         * once.
         */
        final CountDownLatch done = new CountDownLatch(4);

        Recorder() {
            super(TaskId.TEST);
        }

        @Override
        protected void handleUnknownMessage(TaskId source, Message2 msg) {
            // Only Notes are sent to this task, so the cast holds. The source's name is appended
            // to show which sender the dispatcher reported.
            handled.add(((Note) msg).text + "@" + source.getName());
            threads.add(Thread.currentThread());
            done.countDown();
        }
    }

    @Before
    public void start() {
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void messagesAndEventsRunOnTheTaskThreadInOrder() throws Exception {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        Recorder task = new Recorder();
        // Sending before any task has activated for TEST returns false, and the Note is never
        // delivered later: the handled list below must hold exactly a, b, event and c.
        assertFalse("no task to take it yet", dispatcher.send(TaskId.TEST, new Note("early"), TaskId.ANON));
        assertTrue(task.isOpen());
        // activate registers the task, so afterwards getTask(TEST) returns this very instance.
        assertTrue(task.activate());
        assertSame(task, dispatcher.getTask(TaskId.TEST));

        dispatcher.send(TaskId.TEST, new Note("a"), TaskId.OTA);
        dispatcher.post(TaskId.TEST, new Note("b"), TaskId.OTA);
        dispatcher.sendEvent(TaskId.TEST, new TaskEvent("event") {
            @Override
            public void run() {
                task.handled.add("event");
                task.threads.add(Thread.currentThread());
                task.done.countDown();
            }
        }, TaskId.ANON);
        dispatcher.send(TaskId.TEST, new Note("c"), TaskId.ANON);

        // The lists are plain ArrayLists filled on the task thread, and awaiting the latch orders
        // those writes before the reads below.
        assertTrue(task.done.await(5, TimeUnit.SECONDS));
        assertEquals("[a@AGS_TASK_OTA, b@AGS_TASK_OTA, event, c@AGS_TASK_ANON]", task.handled.toString());
        for (Thread thread : task.threads) {
            // Each handler ran on the task object itself, which is the Thread that serves its
            // queue.
            assertSame(task, thread);
        }

        // close(false) returns true and removes the task from the dispatcher, and the test expects
        // its thread to be dead by the time close returns.
        assertTrue(task.close(false));
        assertNull(dispatcher.getTask(TaskId.TEST));
        assertFalse(task.isAlive());
    }
}
