/*
 * Runs SDK work on one serial thread, builds tasks over a four-thread scheduled pool, and posts
 * callbacks to the Android main looper. reset() stops both executors and puts fresh ones in their
 * place.
 */
package sdk.tracker.facade.executor.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.task.runner.Task;
import sdk.tracker.core.task.runner.ThreadType;

/**
 * One serial SDK thread and a small IO pool for jobs and their timeouts.
 */
public final class ExecutorFactory implements ExecutorService
{
	@NonNull private ScheduledExecutorService sdkThread = Executors.newSingleThreadScheduledExecutor();
	@NonNull private ScheduledExecutorService ioPool = Executors.newScheduledThreadPool(4);

	@NonNull
	public static ExecutorService create()
	{
		return new ExecutorFactory();
	}

	@Override
	public synchronized void execute(@NonNull final Runnable runnable)
	{
		// The single thread runs runnables one at a time, in the order they were submitted. This
		// method is synchronized with reset, so it never submits to an executor that reset has
		// just shut down.
		sdkThread.execute(runnable);
	}

	@NonNull
	@Override
	public synchronized Task buildTask(@NonNull final ThreadType threadType, @NonNull final Runnable runnable)
	{
		return new Task(ioPool, runnable);
	}

	@Override
	public void runOnPrimaryThread(@NonNull final Runnable runnable)
	{
		// A new Handler is made on each call, and post always queues the runnable. It runs later
		// on the main thread, even when this is called from that thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public synchronized void reset()
	{
		// shutdownNow interrupts running work and returns the queued runnables without running
		// them. This code drops them.
		sdkThread.shutdownNow();
		ioPool.shutdownNow();
		sdkThread = Executors.newSingleThreadScheduledExecutor();
		ioPool = Executors.newScheduledThreadPool(4);
	}
}
