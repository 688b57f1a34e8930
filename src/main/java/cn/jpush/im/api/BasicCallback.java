/*
 * Result callback taking a response code, 0 on success in the tests, and a message.
 */
package cn.jpush.im.api;

public interface BasicCallback {

    void gotResult(int responseCode, String responseMessage);
}
