package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}
