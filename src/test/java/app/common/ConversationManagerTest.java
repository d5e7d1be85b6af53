/*
 * Tests ConversationManager against messages written through SmsStorage into the app's
 * PhoneDataController. Each test stores messages with the insert helper, which waits until its
 * insert callback reports success, then asks the manager for conversations. The callback answer is
 * handed back through a blocking queue, and the test waits at most five seconds for it.
 */
package app.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.calllog.PhoneNormalizer;
import app.common.ConversationManager.Conversation;
import app.common.SmsStorage.SmsMessage;
import support.AppHost;

import static org.junit.Assert.assertEquals;

/**
 * Conversations as the Messages tab gets them: the stored messages grouped by number (a national
 * and an international way of writing one number are one conversation), the newest conversation
 * first and each conversation's messages oldest first, named by its newest message's number when
 * no contact has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    @Test
    public void groupsMessagesByNumberNewestConversationFirst() throws Exception {
        PhoneDataController data = AppHost.app().paymentModule;
        // The first and third numbers are one conversation holding a (1000) and c (3000); the
        // German number holds b (2000) and d (500). That group sorts first because its newest
        // message, at 3000, is newer than 2000. It is named 0612345678 because that is the number
        // on its newest message.
        insert(data, "+31612345678", 1000, "a");
        insert(data, "+4915123456789", 2000, "b");
        insert(data, "0612345678", 3000, "c");
        // d is inserted after b but is older, so "d b" shows that messages are ordered by time,
        // not by insertion order.
        insert(data, "+4915123456789", 500, "d");

        LinkedBlockingQueue<ArrayList> answers = new LinkedBlockingQueue<>();
        ConversationManager manager = new ConversationManager(data);
        manager.getConversations(null, (owner, success, conversations) -> answers.add(conversations));
        // poll returns null after five seconds without an answer, so the loop below then throws
        // instead of reaching the assert.
        ArrayList conversations = answers.poll(5, TimeUnit.SECONDS);

        List<String> shown = new ArrayList<>();
        for (Conversation conversation : (ArrayList<Conversation>) conversations) {
            StringBuilder line = new StringBuilder(conversation.getDisplayName()).append(":");
            for (SmsMessage sms : (ArrayList<SmsMessage>) conversation.getMessages()) {
                line.append(" ").append(sms.body);
            }
            shown.add(line.toString());
        }
        assertEquals(List.of("0612345678: a c", "+4915123456789: d b"), shown);
    }

    @Test
    public void aRefreshAskedForWhileAnsweringIsAnsweredToo() throws Exception {
        PhoneDataController data = AppHost.app().paymentModule;
        insert(data, "+31612345678", 1000, "a");

        LinkedBlockingQueue<ArrayList> refreshed = new LinkedBlockingQueue<>();
        ConversationManager manager = new ConversationManager(data);
        // The refresh is requested from inside the first answer's callback, so the test passes
        // only if that nested request gets its own answer.
        manager.getConversations(null, (owner, success, conversations) ->
                manager.refreshConversations(null, (refreshOwner, refreshSuccess, again) -> refreshed.add(again)));

        // Only one message was stored, so exactly one conversation is expected.
        assertEquals(1, refreshed.poll(5, TimeUnit.SECONDS).size());
    }

    private static void insert(PhoneDataController data, String number, long time, String body) throws InterruptedException {
        LinkedBlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        new SmsStorage(AppHost.app(), new app.calllog.SmsCallback() {
            @Override
            public void onFetchSmsResult(Object owner, ArrayList list) {
            }

            @Override
            public void onSmsInserted(Object owner, boolean success, long id) {
                done.add(success);
            }

            @Override
            public void onSmsUpdated(Object owner, boolean success) {
            }

            @Override
            public void onSmsDeleted(Object owner, int deleted) {
            }
        }).insertSms(null, new SmsMessage(new PhoneNormalizer(number), new Date(time), body,
                SmsMessage.ResultType.sendResponseSuccess, SmsMessage.Direction.outgoing));
        // A missing insert callback leaves poll returning null, and comparing true with null fails
        // the test.
        assertEquals(true, done.poll(5, TimeUnit.SECONDS));
    }
}
