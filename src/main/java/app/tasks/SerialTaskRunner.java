/*
 * Hands a runnable to the given WorkManager TaskExecutor's serial executor, which runs submitted
 * tasks one after another.
 */
package app.tasks;

import androidx.annotation.NonNull;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public final class SerialTaskRunner {

  public static void executeSerial(TaskExecutor taskExecutor, @NonNull final Runnable r) {
    taskExecutor.getSerialTaskExecutor().execute(r);
  }
}
