package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    created, send_success, receive_success
}
