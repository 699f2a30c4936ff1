/*
 * Runs Runnables on one of four targets picked by an int queue constant. The targets are the
 * Android main thread through a main-looper Handler, one shared background thread, a separate
 * single thread for Bluetooth work, or a cached pool whose tasks may run side by side. The handler
 * and the three executors are created on first use and kept in static fields that every caller
 * shares. Public callers go through the two-argument async or its named wrappers, which pass a
 * delay of -1.
 */
package cn.galmeria.thread;

import android.os.Handler;
import android.os.Looper;

import cn.galmeria.log.LogWarpper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadDispatch {
	public static final int MAIN_QUEUE = 0;
	public static final int BACKGROUND_QUEUE = 1;
	public static final int CONCURRENT_BACKGROUND_QUEUE = 2;
	public static final int BLUETOOTH_BACKGROUND_QUEUE = 3;

	private static Handler handler = null;
	private static ExecutorService executorService = null;
	private static ExecutorService bluetoothExecutorService = null;
	private static ExecutorService concurrentExecutorService = null;

	private static void async(final int queue, final Runnable r,
			int delayToRunInMillTime) {

		if (queue == MAIN_QUEUE) {
			// On the main thread the runnable runs at once, inside this call, so it has finished
			// before async returns; from any other thread it is posted to the main looper instead.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				r.run();
			} else {
				if (handler == null) {
					handler = new Handler(Looper.getMainLooper());
				}
				// The delay only matters on this main-queue post path; zero or negative means post
				// now, and the executor branches below never look at it.
				if (delayToRunInMillTime > 0) {
					handler.postDelayed(r, delayToRunInMillTime);
				} else {
					handler.post(r);
				}
			}
		} else if (queue == BACKGROUND_QUEUE) {
			// The executor is created under the class lock so that two threads arriving first at
			// once end up sharing one thread, which keeps background tasks in submission order.
			synchronized (ThreadDispatch.class) {
				if (executorService == null) {
					executorService = Executors.newSingleThreadExecutor();
				}
			}
			executorService.execute(r);
		}else if (queue == BLUETOOTH_BACKGROUND_QUEUE) {
			if (bluetoothExecutorService == null) {
				bluetoothExecutorService = Executors.newSingleThreadExecutor();
			}
			bluetoothExecutorService.execute(r);
		}else if (queue == CONCURRENT_BACKGROUND_QUEUE) {
			if (concurrentExecutorService == null) {
				// A cached pool starts new threads as needed and reuses idle ones, so runnables on
				// this queue can overlap and have no ordering between them.
				concurrentExecutorService = Executors.newCachedThreadPool();
			}
			concurrentExecutorService.execute(r);
		} else {
			// An unknown queue value is only logged; the runnable is dropped and never runs.
			LogWarpper.LogE(true,
					"使用async错误，目前只支持MAIN_QUEUE、BACKGROUND_QUEUE和CONCURRENT_BACKGROUND_QUEUE三种线程。不能使用参数"
							+ queue);
		}
	}

	public static void async(final int queue, final Runnable r) {
		async(queue, r, -1);
	}

	public static void asyncMainThread(final Runnable r){
		async(MAIN_QUEUE, r);
	}
	public static void asyncBackground(final Runnable r){
		async(BACKGROUND_QUEUE, r);
	}
	public static void asyncBluetooth(final Runnable r){
		async(BLUETOOTH_BACKGROUND_QUEUE, r);
	}
}
