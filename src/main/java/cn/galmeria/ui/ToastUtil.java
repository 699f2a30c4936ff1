/*
 * Shows toasts from any thread by handing their creation to ThreadDispatch's main queue. Called on
 * the main thread, a toast shows at once; from other threads it is posted there. Every toast uses
 * UIApplication's context, so no Activity is needed.
 */
package cn.galmeria.ui;

import android.widget.Toast;

import cn.galmeria.thread.ThreadDispatch;

public class ToastUtil {
    public static void show(final String msg) {
        // Only this overload skips a null message; the others pass their arguments straight
        // through.
        if (msg != null) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UIApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void show(final int resource) {
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UIApplication.getContext(), resource, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * len goes straight to makeText, so it must be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void show(final int msg, final int len) {
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(UIApplication.getContext(), msg, len);
                toast.show();

            }
        });
    }

    public static void show(final String msg, final int len) {
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(UIApplication.getContext(), msg, len);
                toast.show();
            }
        });
    }
}
