/*
 * Robolectric tests of ConversationImpl against the local chat server and the SDK database. They
 * cover sending, receiving, lookups, deletion, unread counts, extras, field updates, receipts,
 * roaming, fetching target info, retraction, and refusal of bad input or an unready SDK. The
 * server starts once for the class, and im.server points HttpUtils at it. Before each test the
 * client is reinitialised, session (1, "me") is opened and a fresh single conversation with "bob"
 * is built. The two onEvent methods collect refresh and offline events into events, and
 * drainBackground awaits queued background work before results are checked.
 */
package cn.jpush.im.android.conversation;

import android.database.Cursor;

import bolts.Task;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServerStub;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.protocol.receipt.MessageReceipts.ReceiptEntry;
import cn.jpush.im.android.storage.DbOperator;
import cn.jpush.im.android.storage.UserInfoCache;
import cn.jpush.im.android.utils.ApiGuard;
import cn.jpush.im.android.utils.HttpUtils;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationImplTest {

    private static ChatServerStub server;
    /**
     * EventBus handlers fill this list, possibly from another thread, so it is a copy-on-write
     * list. JUnit creates a new instance per test, so each test starts with an empty list.
     */
    private final CopyOnWriteArrayList<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Some tests replace this with another target, and the helpers received, retract and
     * conversationRow act on whatever it holds at that moment.
     */
    private ConversationImpl conv;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed so the server can bind that
        // port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = ChatServerStub.start(port);
        // HttpUtils.request prefixes every path with this property, so every SDK HTTP call in
        // these tests reaches the local server.
        System.setProperty("im.server", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Runs before every test. refusesCallsBeforeInitOrSession clears the session and
        // UnreadCounter.appContext, and later tests rely on init and setSession making the SDK
        // ready again.
        JMessageClient.init(RuntimeEnvironment.getApplication());
        SessionInfo.setSession(1, "me");
        conv = conversation(ConversationType.single, "bob");
        // Registered so the onEvent methods receive events; tearDown unregisters so a finished
        // test's instance receives nothing later.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(ConversationRefreshEvent event) {
        // Stores the reason itself, so tests can compare events with an exact list of reasons.
        events.add(event.getReason());
    }

    public void onEvent(OfflineMessageEvent event) {
        // Stores only the size of the offline message list; roamsMessagesOncePerId expects 1.
        events.add(event.getOfflineMessageList().size());
    }

    private static ConversationImpl conversation(ConversationType type, String targetId) {
        ConversationImpl conversation = new ConversationImpl();
        conversation.setConversationType(type);
        conversation.setTargetId(targetId);
        conversation.setMyUsername("msg_" + targetId);
        // A random ownerKey per conversation keeps the roamed-ID sets (cached by ownerKey in
        // ApiGuard) and the roaming rows (queried by owner_key) from leaking between tests.
        conversation.setOwnerKey(UUID.randomUUID().toString());
        return conversation;
    }

    private MessageImpl received(long serverId) {
        // Both numeric arguments are serverId and the last is "m" + serverId, so tests can find
        // the message again with getMessage(serverId) as a long.
        return (MessageImpl) conv.addReceivedMessage(new TextContent("hi " + serverId), "Bob", "bob", "", serverId, serverId, "m" + serverId);
    }

    /** 后台任务依次执行：等排在最后的一个完成 */
    private static void drainBackground() throws InterruptedException {
        // The queued tasks run one after another, so when this empty task finishes, every task
        // queued before it has finished too. If tasks ran in parallel, this wait would not cover
        // earlier writes.
        Task.call(Executors.callable(new Runnable() {
            @Override
            public void run() {
            }
        }), DbOperator.BACKGROUND_EXECUTOR).waitForCompletion();
    }

    private String conversationRow(String column) {
        // The column name is written into the SQL text, and only fixed names from these tests are
        // passed.
        Cursor cursor = DbOperator.getDatabase().rawQuery("SELECT " + column + " FROM conversation WHERE target_id = ?", new String[] {conv.getTargetId()});
        // The row must exist. getString returns null for a SQL NULL, which deletesOneAndAll checks
        // for latest_type.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private int retract(Message msg) throws InterruptedException {
        // Starts at -1, so a callback that never ran shows as -1; the array lets the anonymous
        // callback write to it.
        final int[] code = {-1};
        conv.retractMessage(msg, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code[0] = responseCode;
            }
        });
        // Waits for the background queue, so a callback fired from there has already set the code.
        drainBackground();
        return code[0];
    }

    private static MessageImpl incoming(long serverId) {
        // Only builds the message in memory. It is stored once passed to saveIncomingMessage or
        // roamMessages.
        MessageImpl msg = new MessageImpl(MessageDirect.receive, new TextContent("old"), "bob", "", "Bob", "bob", "", "Bob", ConversationType.single, null);
        msg.initDefaults();
        msg.setServerMessageId(serverId);
        return msg;
    }

    @Test
    public void composesEachContentTypeAsLatest() throws Exception {
        // A real temp file, because refusesAMissingFile shows that the image sender rejects a file
        // that does not exist.
        File file = File.createTempFile("media", ".bin");
        Message[] sent = {conv.createSendTextMessage("hello", "Boss"), conv.createSendImageMessage(file),
                conv.createSendVoiceMessage(file, 3), conv.createLocationMessage(1.5, 2.5, 10, "here"),
                conv.createSendFileMessage(file, "a.bin"), conv.createSendCustomMessage(Collections.singletonMap("k", "v"))};
        for (int i = 0; i < sent.length; i++) {
            // Relies on ContentType declaring its constants in the same order as the senders in
            // sent: index 0 is the text type and index 5 the custom type, which latest_type then
            // shows as "custom".
            assertEquals(ContentType.values()[i], conv.getMessage(sent[i].getId()).getContentType());
        }
        assertEquals("v", ((CustomContent) conv.getLatestMessage().getContent()).getStringValue("k"));
        assertEquals("custom", conversationRow("latest_type"));
        // The second argument of createSendTextMessage sets that message's sender display name.
        assertEquals("Boss", conv.getMessage(sent[0].getId()).getFromName());
        UserInfoImpl me = new UserInfoImpl();
        me.setUserName("me");
        me.setAppKey("");
        UserInfoCache.getInstance().putUserInfo(me);
        // With user info for "me" cached and no nickname set, the sender name falls back to the
        // username "me".
        assertEquals("me", conv.createSendTextMessage("signed").getFromName());

        conv = conversation(ConversationType.group, "42");
        UserInfoImpl member = new UserInfoImpl();
        member.setUserID(7);
        // The at list holds the members' user IDs, here 7 from setUserID.
        Message at = conv.createSendMessage(new TextContent("@7"), Collections.<UserInfo>singletonList(member), null);
        assertEquals(Arrays.asList(7L), conv.getMessage(at.getId()).getAtList());
        Message atAll = conv.createSendMessageAtAllMember(new TextContent("@all"), null);
        // An at-all message's at list is expected to be exactly [1].
        assertEquals(Arrays.asList(1L), conv.getMessage(atAll.getId()).getAtList());
    }

    @Test
    public void storesReceivedMessagesAndCountsUnread() {
        received(100);
        assertEquals(MessageDirect.receive, conv.getLatestMessage().getDirect());
        int total = UnreadCounter.getTotalUnreadCount();
        // Only this save counts as unread. After received(100) and this call, the conversation
        // shows 1 and the global total has risen by 1.
        conv.saveIncomingMessage(incoming(101), true);
        assertEquals(1, conv.getUnReadMsgCnt());
        assertEquals(total + 1, UnreadCounter.getTotalUnreadCount());
        // A decrease larger than the count still succeeds and stops at zero. 1 - 3 gives 0, not
        // -2, and the total falls by 1, not 3.
        assertTrue(conv.updateUnreadCount(-3));
        assertEquals(0, conv.getUnReadMsgCnt());
        assertEquals(total, UnreadCounter.getTotalUnreadCount());
        assertEquals("old", ((TextContent) conv.getMessage(101L).getContent()).getText());
    }

    @Test
    public void readsMessagesBack() {
        for (long id = 1; id <= 5; id++) {
            received(id);
        }
        // The inner call finds the message by server ID 3, the outer call by the local ID it
        // returned, and the round trip must land on server ID 3 again.
        assertEquals(3, conv.getMessage(conv.getMessage(3L).getId()).getServerMessageId());
        assertEquals(5, conv.getLatestMessage().getServerMessageId());
        assertEquals(5, conv.getAllMessage().size());
        assertEquals(2, conv.getMessagesFromOldest(1, 2).size());
        assertEquals(2, conv.getMessagesFromNewest(3, 5).size());
    }

    @Test
    public void deletesOneAndAll() {
        received(1);
        Message last = received(2);
        // Raising the count to 2 makes it visible below that deleteAllMessage resets it.
        conv.setUnReadMessageCnt(2);
        // Deleting the newest message makes server ID 1 the latest again.
        assertTrue(conv.deleteMessage(last.getId()));
        assertEquals(1, conv.getLatestMessage().getServerMessageId());

        assertTrue(conv.deleteAllMessage());
        assertNull(conv.getLatestMessage());
        assertEquals(0, conv.getUnReadMsgCnt());
        // Clearing all messages also leaves latest_type NULL in the stored row.
        assertNull(conversationRow("latest_type"));
    }

    @Test
    public void setsResetsAndRecalculatesUnreadCount() {
        int total = UnreadCounter.getTotalUnreadCount();
        assertTrue(conv.setUnReadMessageCnt(3));
        assertEquals(total + 3, UnreadCounter.getTotalUnreadCount());
        assertTrue(conv.resetUnreadCount());
        assertEquals(total, UnreadCounter.getTotalUnreadCount());
        // The set and the reset together produce exactly one UNREAD_CNT_UPDATED event, and the
        // whole list is compared.
        assertEquals(Arrays.<Object>asList(ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED), events);

        for (long id = 10; id <= 30; id += 10) {
            received(id);
        }
        // With last-read ID 15, the messages with IDs 20 and 30 count as unread, so the
        // recalculated count is 2, and it is also written to unread_cnt.
        conv.setLastReadMsgId(15);
        assertEquals(2, conv.recalculateUnreadCount());
        assertEquals("2", conversationRow("unread_cnt"));
        // Receiving three messages and recalculating add exactly one more event, for two in all.
        assertEquals(2, events.size());
    }

    @Test
    public void updatesConversationAndMessageExtras() {
        assertTrue(conv.updateConversationExtra("pinned"));
        assertEquals("pinned", conversationRow("extra"));

        Message msg = received(1);
        // String, number and boolean extras are set one at a time and read back through a fresh
        // lookup, so each must reach storage.
        conv.updateMessageExtra(msg, "s", "v");
        conv.updateMessageExtra(msg, "n", 5);
        conv.updateMessageExtra(msg, "b", true);
        MessageContent content = conv.getMessage(msg.getId()).getContent();
        assertEquals("v", content.getStringExtra("s"));
        assertEquals(5, content.getNumberExtra("n").intValue());
        assertTrue(content.getBooleanExtra("b"));
        assertTrue(conv.updateMessageExtras(msg, Collections.singletonMap("m", "w")));
        assertEquals("w", conv.getMessage(msg.getId()).getContent().getStringExtra("m"));
    }

    @Test
    public void updatesMessageFieldsNowAndInBackground() throws Exception {
        Message msg = conv.createSendTextMessage("draft");
        // The update* calls return a success flag and take effect before they return, so the
        // lookup by the new server ID 99 sees all four changes.
        assertTrue(conv.updateMessageContent(msg, new TextContent("final")));
        assertTrue(conv.updateMessageStatus(msg, MessageStatus.send_success));
        assertTrue(conv.updateMessageServerId(msg, 99L));
        assertTrue(conv.updateMessageCreateTime(msg, 1234));
        Message read = conv.getMessage(99L);
        assertEquals("final", ((TextContent) read.getContent()).getText());
        assertEquals(MessageStatus.send_success, read.getStatus());
        assertEquals(1234, read.getCreateTime());

        // The replace* calls return nothing and write later on the background executor, so
        // drainBackground must run before the values are read back.
        conv.replaceMessageContent(msg, new TextContent("edited"));
        conv.replaceMessageStatus(msg, MessageStatus.created);
        drainBackground();
        read = conv.getMessage(msg.getId());
        assertEquals("edited", ((TextContent) read.getContent()).getText());
        assertEquals(MessageStatus.created, read.getStatus());
    }

    @Test
    public void updatesReceiptsOnlyWithNewerMtime() throws Exception {
        Message msg = received(1);
        // A receipt update applies only with a newer mtime: 100 is stored, then 50 is refused and
        // the count stays 3.
        assertTrue(conv.updateMessageReceipt(msg, 3, 100));
        assertFalse(conv.updateMessageReceipt(msg, 1, 50));
        assertEquals(3, ((MessageImpl) conv.getMessage(1L)).getUnreceiptCnt());

        // applyMessageReceipts returns a Task, awaited here; the entry's mtime, 200, becomes the
        // stored one.
        conv.applyMessageReceipts(Arrays.asList(new ReceiptEntry(1, 0, 200))).waitForCompletion();
        assertEquals(200, ((MessageImpl) conv.getMessage(1L)).getUnreceiptMtime());
        // 已读列名是隐藏的空串，更新不成立
        assertFalse(conv.markMessagesRead(Arrays.asList(1L)));
    }

    @Test
    public void roamsMessagesOncePerId() throws Exception {
        // Requesting roaming for server ID 5 inserts a row in the background; a positive row ID
        // means the insert succeeded.
        Task<Long> request = conv.requestRoamingMessages(5, 20);
        request.waitForCompletion();
        assertTrue(request.getResult() > 0);
        // A second request for the same ID gives null instead of a Task.
        assertNull(conv.requestRoamingMessages(5, 20));
        // filterRoamedIds drops IDs already requested or roamed, so [5, 6] becomes [6].
        assertEquals(Arrays.asList(6L), conv.filterRoamedIds(new ArrayList<Long>(Arrays.asList(5L, 6L))));

        MessageImpl first = incoming(7);
        // Roams messages 7 and 8 under the current session token. Afterwards 7 keeps the local ID
        // of the in-memory object, unread is 2, and 8 counts as roamed, so [8, 9] filters to [9].
        conv.roamMessages(SessionInfo.getSessionToken(), Arrays.asList(first, incoming(8)), Arrays.asList(7L), Arrays.asList(7L, 8L), first, 2);
        drainBackground();
        assertEquals(first.getId(), conv.getMessage(7L).getId());
        assertEquals(2, conv.getUnReadMsgCnt());
        assertEquals(Arrays.asList(9L), conv.filterRoamedIds(new ArrayList<Long>(Arrays.asList(8L, 9L))));
        // Events arrive in order: one offline event carrying one message, then the
        // roaming-complete refresh.
        assertEquals(Arrays.<Object>asList(1, ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE), events);
    }

    @Test
    public void dropsRoamingOfAnEarlierSession() throws Exception {
        long token = SessionInfo.getSessionToken();
        // The token is captured first, and this repeated setSession is expected to make it stale
        // even though the user is the same.
        SessionInfo.setSession(1, "me");
        MessageImpl msg = incoming(7);
        conv.roamMessages(token, Arrays.asList(msg), Arrays.asList(7L), Arrays.asList(7L), msg, 0);
        drainBackground();
        // Roaming under the stale token stores nothing and posts no event.
        assertNull(conv.getMessage(7L));
        assertTrue(events.isEmpty());
    }

    @Test
    public void fetchesTargetInfoFromTheServer() throws Exception {
        server.putRecord("/users/carol/", "{\"userName\":\"carol\",\"nickname\":\"Carol\",\"noDisturb\":1}");
        conv = conversation(ConversationType.single, "carol");
        // Before the background fetch the target name is the username. Afterwards the record's
        // nickname and noDisturb apply, and later messages carry the nickname as target name.
        assertEquals("carol", conv.createSendTextMessage("hi").getTargetName());
        drainBackground();
        assertEquals("Carol", ((UserInfo) conv.getTargetInfo()).getNickname());
        assertTrue(conv.isNoDisturb());
        assertEquals("Carol", conv.createSendTextMessage("again").getTargetName());

        server.putRecord("/groups/77", "{\"groupName\":\"team\"}");
        conv = conversation(ConversationType.group, "77");
        // The group info has no name until the background fetch stores "team".
        assertNull(((GroupInfo) conv.getTargetInfo()).getGroupName());
        drainBackground();
        assertEquals("team", ((GroupInfo) conv.getTargetInfo()).getGroupName());

        conv = conversation(ConversationType.single, "nobody");
        // No record exists for "nobody", so the server answers 404 and the fetch fails; the target
        // info keeps the username and no nickname.
        assertNull(((UserInfo) conv.getTargetInfo()).getNickname());
        drainBackground();
        assertEquals("nobody", ((UserInfo) conv.getTargetInfo()).getUserName());
        assertNull(((UserInfo) conv.getTargetInfo()).getNickname());
    }

    @Test
    public void retractsAMessageOnce() throws Exception {
        Message msg = received(500);
        // The first retraction returns 0 and removes the message. Repeating it gives ERROR_SERVER,
        // because the local server answers 409 to a repeated retract path and HttpUtils throws on
        // any non-200 code.
        assertEquals(0, retract(msg));
        assertNull(conv.getMessage(msg.getId()));
        assertEquals(HttpUtils.ERROR_SERVER, retract(msg));
    }

    @Test
    public void refusesCallsBeforeInitOrSession() throws Exception {
        // A null username fails ApiGuard.checkSdkState, so sending returns null and retracting
        // reports ERROR_SDK_NOT_READY.
        SessionInfo.setSession(0, null);
        assertNull(conv.createSendTextMessage("x"));
        assertEquals(ApiGuard.ERROR_SDK_NOT_READY, retract(null));
        SessionInfo.setSession(1, "me");
        // With the session restored, a null application context alone also blocks the call.
        UnreadCounter.appContext = null;
        assertNull(conv.getAllMessage());
    }

    @Test
    public void refusesHarmlessMistakes() throws Exception {
        Message msg = received(1);
        // Each invalid input is refused with null, false or an error code, and the one stored
        // message remains, as the final count shows.
        assertNull(conv.createSendMessage(null));
        assertNull(conv.addReceivedMessage(new TextContent("x"), "Al", "", "", 0, 2, "m2"));
        assertFalse(conv.setUnReadMessageCnt(-1));
        assertFalse(conv.updateConversationExtra(null));
        assertFalse(conv.updateMessageServerId(msg, 0L));
        assertEquals(871301, retract(null));
        assertEquals(1, conv.getAllMessage().size());
    }

    @Test(expected = FileNotFoundException.class)
    public void refusesAMissingFile() throws Exception {
        // A missing file makes the image sender throw FileNotFoundException rather than return
        // null.
        conv.createSendImageMessage(new File("missing.jpg"));
    }
}
