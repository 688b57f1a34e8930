package cn.jpush.im.android.bolts;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** 后台任务，由 Bolts 执行；后台任务依次在同一线程上运行，数据库写入保持先后顺序 */
public class Task<TResult> {

    private static final Executor BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();

    private final bolts.Task<TResult> task;

    private Task(bolts.Task<TResult> task) {
        this.task = task;
    }

    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        return new Task<TResult>(bolts.Task.call(callable, BACKGROUND_EXECUTOR));
    }

    /** 任务完成后执行 continuation，即 Bolts 的 continueWith */
    public <TContinuationResult> Task<TContinuationResult> a(final Continuation<TResult, TContinuationResult> continuation) {
        return new Task<TContinuationResult>(task.continueWith(new bolts.Continuation<TResult, TContinuationResult>() {
            @Override
            public TContinuationResult then(bolts.Task<TResult> finished) throws Exception {
                return continuation.then(Task.this);
            }
        }));
    }

    public TResult getResult() {
        return task.getResult();
    }

    public void waitForCompletion() throws InterruptedException {
        task.waitForCompletion();
    }
}
