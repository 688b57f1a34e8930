package cn.jpush.im.android.bolts;

public interface Continuation<TTaskResult, TContinuationResult> {

    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
