/*
 * Checks that SerialTaskRunner.executeSerial runs twenty tasks strictly one after another and in
 * submission order, even on a four-thread pool. Each task records how many tasks are running at
 * that moment and appends its number when done. The test waits for all twenty, then compares the
 * order with 0 to 19 and requires that no more than one ever ran at a time.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.GalvoTia.rssandatomfeedreader.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialTaskRunnerTest extends AppTestBase {

    @Test
    public void tasksRunOneAtATimeInSubmissionOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            final int n = i;
            SerialTaskRunner.executeSerial(executor, () -> {
                // accumulateAndGet with Math::max keeps the highest count ever seen, so any
                // overlap would push it above 1.
                mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // The pause widens the window in which a task running in parallel would
                    // overlap and be counted.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                order.add(n);
                running.decrementAndGet();
            });
        }
        // The pool is shut down only after all twenty numbers are in, so no task is cut off.
        waitFor(() -> order.size() == 20);
        pool.shutdown();
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            expected.add(i);
        }
        assertEquals(expected, order);
        assertEquals(1, mostAtOnce.get());
    }
}
