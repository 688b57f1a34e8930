/*
 * A runnable walk-through with no assertions. It starts the local chat server on a free port,
 * points im.server at it and stores alice's user record. It then initialises the client, opens
 * session (1, "me") and builds a single conversation with alice. It sends a text and a custom
 * message, saves one incoming reply as unread, and prints every message and the unread counts.
 * Finally it polls for alice's nickname, which arrives from the server in the background.
 */
package cn.jpush.im.android.conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServerStub;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import java.net.ServerSocket;
import java.util.Collections;

/** 示例：初始化、登录，在单聊会话中发消息、收消息，并经替身服务器读取对方的用户信息 */
@RunWith(RobolectricTestRunner.class)
public class ConversationExample {

    @Test
    public void run() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
        // the same port.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        ChatServerStub server = ChatServerStub.start(socket.getLocalPort());
        System.setProperty("im.server", "http://127.0.0.1:" + socket.getLocalPort());
        System.setProperty("jcore.appkey", "demo-app");
        // The path follows the /users/{userName}/{appKey} form that GetUserInfoTask requests, here
        // for alice under "demo-app".
        server.putRecord("/users/alice/demo-app", "{\"userName\":\"alice\",\"nickname\":\"Alice\"}");

        JMessageClient.init(RuntimeEnvironment.getApplication());
        SessionInfo.setSession(1, "me");
        ConversationImpl conversation = new ConversationImpl();
        conversation.setConversationType(ConversationType.single);
        conversation.setTargetId("alice");
        conversation.setTargetAppKey("demo-app");
        conversation.setMyUsername("msg_alice");
        conversation.setOwnerKey("me");

        conversation.createSendTextMessage("hello");
        conversation.createSendCustomMessage(Collections.singletonMap("mood", "happy"));
        MessageImpl reply = new MessageImpl(MessageDirect.receive, new TextContent("hi!"), "alice", "demo-app", "Alice",
                "alice", "demo-app", "Alice", ConversationType.single, null);
        reply.initDefaults();
        reply.setCreateTime(System.currentTimeMillis());
        conversation.saveIncomingMessage(reply, true);

        for (Message msg : conversation.getAllMessage()) {
            System.out.println(msg.getDirect() + " " + msg.getContentType() + " from " + msg.getFromID());
        }
        System.out.println("unread: " + conversation.getUnReadMsgCnt() + ", total: " + UnreadCounter.getTotalUnreadCount());
        // Polls up to 100 times, 50 ms apart, for about 5 seconds, because the nickname only
        // appears after the background fetch; if it never comes, null is printed.
        for (int i = 0; i < 100 && ((UserInfo) conversation.getTargetInfo()).getNickname() == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("alice's nickname from the server: " + ((UserInfo) conversation.getTargetInfo()).getNickname());
        server.stop();
    }
}
