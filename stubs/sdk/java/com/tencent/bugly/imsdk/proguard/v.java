// Stand-in for the chat SDK crash log's task queue: one background executor.
package com.tencent.bugly.imsdk.proguard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class v {
    private static v instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized v a() {
        if (instance == null) {
            instance = new v();
        }
        return instance;
    }

    // Queues the task
    public void a(Runnable task) {
        executor.execute(task);
    }
}
