package cn.jpush.im.android.eventbus;

/** SDK 的事件总线：greenrobot EventBus，应用在此注册接收会话事件 */
public class EventBus extends de.greenrobot.event.EventBus {

    private static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }
}
