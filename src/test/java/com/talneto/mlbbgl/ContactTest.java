/*
 * Drives the page's showContact bridge call through the SDK's customer-service screens and checks
 * the results against the test server and the local message store. The first call opens a form
 * (function code 19). Sending the form posts the question and opens the chat (20). The tests cover
 * replies synced into the store and back after a restart, closed conversations, signed and
 * unsigned GETs to the message endpoint, and direct DBManager use. Each test begins with an adult
 * phone account logged in, and the helpers open each started screen as a
 * VerticalContainerActivity.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.manager.DBManager;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.RPC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestSupport {
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "abc123";
    /**
     * The page's argument: the callback name plus the role fields that the form shows and the
     * conversation record carries.
     */
    private static final String ROLE = "{\"callback\":\"cb\",\"param\":{\"roleId\":\"r1001\",\"roleName\":\"李逍遥\",\"serverId\":\"s7\"}}";

    /**
     * JUnit runs the superclass's freshProcess first, so this login always lands in a cleared SDK.
     * It also consumes the page's login answer, so later waits start from an empty answer list.
     */
    @Before
    public void login() throws Exception {
        adultAccount(PHONE, PASSWORD);
        loginWithPhone(PHONE, PASSWORD);
    }

    /**
     * The form checks its fields in a fixed order (name, then mail, then question) and shows one
     * toast per missing field.
     */
    @Test
    public void firstContactOpensTheFormWhoseQuestionOpensTheConversation() throws Exception {
        ContainerActivity form = showContact();
        assertEquals(19, form.getFunctionCode());
        assertEquals("角色ID：r1001", textOf(form, "txt_role_id"));
        assertEquals("角色名：李逍遥", textOf(form, "txt_role_name"));
        assertEquals("服务器：s7", textOf(form, "txt_server_id"));

        click(form, "btn_submit");
        idle();
        assertEquals("请填写您的称呼", latestToast());
        type(form, "edit_name", "小李");
        click(form, "btn_submit");
        idle();
        assertEquals("请填写联系邮箱", latestToast());
        type(form, "edit_mail", "li@example.com");
        click(form, "btn_submit");
        idle();
        assertEquals("请填写问题描述", latestToast());
        // No request reaches the server until all three fields are filled, so the checks happen on
        // the device.
        assertEquals(0, server.hits("/sdk/api/v1/playerCenter/message/personalData"));

        ((Spinner) form.findViewById(R.id.sp_problem_type)).setSelection(1);
        type(form, "edit_question", "充值没到账");
        click(form, "btn_submit");
        ContainerActivity chat = next();
        assertEquals(20, chat.getFunctionCode());
        assertTrue(form.isFinishing());

        // The conversation id is persisted for the screen's context and matches the one held in
        // SQLFunction.content.
        long contentId = SQLFunction.getContentId(chat);
        assertEquals(contentId, SQLFunction.content.getId());
        Map<String, String> conversation = server.conversation(contentId);
        assertEquals("r1001", conversation.get("roleId"));
        assertEquals("李逍遥", conversation.get("roleName"));
        assertEquals("s7", conversation.get("serverId"));
        assertEquals("小李", conversation.get("name"));
        assertEquals("li@example.com", conversation.get("mail"));
        // The spinner's position 1 reaches the server as "2".
        assertEquals("2", conversation.get("problemType"));

        List<Message> stored = stored();
        assertEquals(1, stored.size());
        assertEquals("充值没到账", stored.get(0).getContent());
        assertEquals(Constants.MESSAGE_TYPE.SEND.getValue(), stored.get(0).getType());
        assertEquals(Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), stored.get(0).getMsgType());
        assertEquals(contentId, stored.get(0).getContentId());
        // The stored message takes its msg id from the id the server gave the first message, so
        // later syncs can compare ids.
        assertEquals(server.messages().get(0).get("id"), "" + stored.get(0).getMsgId());
        assertEquals(Arrays.asList("我：充值没到账"), lines(chat));
    }

    @Test
    public void repliesAreStoredOnceTheChatSendsAndTheStoreSurvivesARestart() throws Exception {
        // The sync runs on the next showContact: the first screen after the reply is discarded,
        // and the second shows the reply. The highest synced id then becomes MAX_MSG_ID.
        ask(showContact(), "充值没到账");
        long contentId = SQLFunction.getContentId(game);
        long reply = server.reply(contentId, "请提供订单号");

        showContact();
        ContainerActivity chat = showContact();
        assertEquals(20, chat.getFunctionCode());
        assertEquals(Arrays.asList("我：充值没到账", "客服：请提供订单号"), lines(chat));
        assertEquals(reply, SQLFunction.MAX_MSG_ID);

        // the service answers again while the player types
        server.reply(contentId, "还在吗？");
        type(chat, "edit_message", "订单号 A100");
        click(chat, "btn_send");
        waitUntil(() -> lines(chat).size() == 3);
        // Server messages by index: 0 the question, 1 the first reply, 2 the second reply, 3 the
        // player's message.
        Map<String, String> sent = server.messages().get(3);
        assertEquals("订单号 A100", sent.get("content"));
        assertEquals("player", sent.get("from"));
        // Only three rows are stored at this point (question, first reply, sent message), and the
        // chat shows three lines. The second reply is not yet synced.
        Message last = stored().get(2);
        assertEquals(sent.get("id"), "" + last.getMsgId());
        assertEquals(Constants.MESSAGE_TYPE.SEND.getValue(), last.getType());
        assertEquals(contentId, last.getContentId());

        // restart: the conversation and the sync's start come back from the database
        SQLFunction.content = null;
        SQLFunction.MAX_MSG_ID = 0;
        pageLogin();
        // A second login opens the login screen and then the saved-account screen, which finishes
        // by itself. Its result is then handed to the login screen.
        ContainerActivity login = openNext();
        ContainerActivity savedAccountLogin = openNext();
        waitUntil(savedAccountLogin::isFinishing);
        deliverResult(login, savedAccountLogin);
        waitForAnswer("javascript:cb(");
        assertEquals(contentId, SQLFunction.content.getId());
        // MAX_MSG_ID comes back as the first reply's id. The reopened chat below still shows all
        // four lines, the second reply included.
        assertEquals(reply, SQLFunction.MAX_MSG_ID);
        assertEquals(Arrays.asList("我：充值没到账", "客服：请提供订单号", "我：订单号 A100", "客服：还在吗？"),
                lines(showContact()));
    }

    @Test
    public void aClosedConversationTakesNoReplyAndANewQuestionGoesThroughTheForm() throws Exception {
        // After the server closes the conversation, the first showContact gets CONTENT_CLOSED 1
        // and the next one gets 0. Both show the closed state, and only one end marker is stored.
        ask(showContact(), "充值没到账");
        long contentId = SQLFunction.getContentId(game);
        server.close(contentId);

        ContainerActivity closed = showContact();
        assertEquals(1, closed.getIntent().getIntExtra("CONTENT_CLOSED", -1));
        assertClosed(closed, true);
        ContainerActivity again = showContact();
        assertEquals(0, again.getIntent().getIntExtra("CONTENT_CLOSED", -1));
        assertClosed(again, true);
        assertEquals(Arrays.asList("我：充值没到账", "本次会话已结束"), lines(again));
        assertEquals(1, endMarkers());

        // The new-question button opens the form again, with the role still filled in, and sending
        // it starts a new conversation with a new id.
        click(again, "btn_new_question");
        ContainerActivity form = next();
        assertEquals(19, form.getFunctionCode());
        assertEquals("角色ID：r1001", textOf(form, "txt_role_id"));
        ContainerActivity chat = ask(form, "还是没到账");
        assertClosed(chat, false);
        long newContentId = SQLFunction.getContentId(game);
        assertNotEquals(contentId, newContentId);
        assertEquals("r1001", server.conversation(newContentId).get("roleId"));

        ContainerActivity reopened = showContact();
        assertClosed(reopened, false);
        // The reopened chat keeps the old conversation's lines and its single end marker before
        // the new question. The chat accepts input again.
        assertEquals(Arrays.asList("我：充值没到账", "本次会话已结束", "我：还是没到账"), lines(reopened));
        assertEquals(1, endMarkers());
    }

    /**
     * Builds the signed parameters by hand: the sign is computed over accessToken, content and
     * timestamp. The content holds a space and "&", and must reach the server unchanged through
     * GET.
     */
    @Test
    public void aQuestionSentByGetCarriesItsFieldsAndTokenAndGetWithoutFieldsIsAnswered() throws Exception {
        JSONObject params = new JSONObject();
        params.put("accessToken", YoFiSdkImp.instance().getAccessToken());
        params.put("content", "充值 A&B 没到账");
        params.put("timestamp", "" + System.currentTimeMillis());
        params.put("sign", CommonUtils.instance().getSign(params));
        final JSONObject[] answer = new JSONObject[1];
        final int[] failure = {-1};
        RPC.Callback callback = new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject content, Header[] headers) {
                answer[0] = content;
            }

            @Override
            public void onFailure(int code, String message) {
                failure[0] = code;
            }
        };
        String url = "https://api.example/sdk/api/v1/playerCenter/message/personalData";
        RPC.get(url, params, false, callback);
        waitUntil(() -> answer[0] != null);
        long contentId = answer[0].getJSONObject("data").getLong("contentId");
        assertEquals("充值 A&B 没到账", server.conversation(contentId).get("content"));

        // Without parameters there is no token or sign, and the server's refusal reaches onFailure
        // as code 1.
        RPC.get(url, null, false, callback);
        waitUntil(() -> failure[0] == 1); // the server's answer to an unsigned request
    }

    /**
     * Inserts into message1 with bind arguments and reads the row back through the same DBManager
     * before closing it.
     */
    @Test
    public void oneStoreHandleWritesThenReadsAndAnEmptyNumberReadsAsZero() {
        DBManager manager = new DBManager(game);
        assertTrue(manager.updateSQLite("INSERT INTO message1 (uuid, content, type, msg_type) VALUES (?, ?, ?, ?)",
                new Object[]{"u-1", "你好", 2, 1}));
        List<Message> rows = manager.queryAll("SELECT * FROM message1 WHERE uuid = ?", new String[]{"u-1"});
        manager.close();
        assertEquals(1, rows.size());
        assertEquals("你好", rows.get(0).getContent());
        // No msg id was inserted, and the empty column reads back as 0.
        assertEquals(0, rows.get(0).getMsgId());
    }

    /** The page's showContact with the role; opens the screen it starts. */
    private ContainerActivity showContact() throws Exception {
        game.showContact(ROLE);
        return next();
    }

    /** Waits for the next started screen and opens it. */
    private ContainerActivity next() throws Exception {
        final Intent[] started = new Intent[1];
        // The lambda stores each polled intent, so the last non-null one is kept once the wait
        // ends.
        waitUntil(() -> (started[0] = nextStarted()) != null);
        // Every screen the contact flow starts must be a VerticalContainerActivity.
        assertEquals(VerticalContainerActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(VerticalContainerActivity.class, started[0]).setup().get();
    }

    /** Fills in and sends the form; returns the chat it opens. */
    private ContainerActivity ask(ContainerActivity form, String question) throws Exception {
        type(form, "edit_name", "小李");
        type(form, "edit_mail", "li@example.com");
        type(form, "edit_question", question);
        click(form, "btn_submit");
        return next();
    }

    private List<Message> stored() {
        // All messages stored for the logged-in user's uuid, in the order the query returns them.
        return SQLFunction.query(game, YoFiSdkImp.instance().getUuid());
    }

    /**
     * Counts the END-type rows, which render as the "conversation ended" line.
     */
    private int endMarkers() {
        int n = 0;
        for (Message m : stored()) {
            if (m.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The chat adapter's items are display strings such as "我：…" and "客服：…".
     */
    private static List<String> lines(ContainerActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.lv_messages);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add((String) list.getAdapter().getItem(i));
        }
        return lines;
    }

    /**
     * Closed means the notice and new-question button are visible while the input and send button
     * are disabled. Open is the exact reverse.
     */
    private static void assertClosed(ContainerActivity chat, boolean closed) {
        assertEquals(closed, chat.findViewById(R.id.txt_closed).getVisibility() == View.VISIBLE);
        assertEquals(closed, chat.findViewById(R.id.btn_new_question).getVisibility() == View.VISIBLE);
        assertEquals(!closed, chat.findViewById(R.id.edit_message).isEnabled());
        assertEquals(!closed, chat.findViewById(R.id.btn_send).isEnabled());
    }
}
