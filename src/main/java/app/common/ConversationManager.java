/*
 * Builds the list of SMS conversations and answers callers that ask for it. A request in the idle
 * state starts a fetch from the SMS storage and queues the caller. The storage then calls
 * onFetchSmsResult on its worker thread, which hands the rows to groupingTask on a new thread.
 * That task groups messages by phone number, attaches a matching contact and sorts conversations
 * newest first. Under this object's lock it then publishes them and answers every queued callback
 * through replyToAll, while state moves idle, fetching, grouping, resolved and back to idle, each
 * change made inside synchronized blocks on this object.
 */
package app.common;

import app.calllog.PhoneNormalizer;
import app.calllog.SmsCallback;
import app.contacts.Contact;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConversationManager implements SmsCallback {

	/**
	 * Receives the grouped list; every call made by replyToAll passes success as true, and it runs
	 * on the grouping thread while this manager's lock is held.
	 */
	public interface ConversationCallback {
		public void onConversationsReady(Object owner, boolean success, ArrayList conversations);
	}

	PhoneDataController storage;
	// Read and changed under this object's lock. Locked by its current constant, a refresh could
	// come in between a grouping's result and its return to idle, and was then never answered.
	private State state = State.idle;
	/**
	 * Last published result, replaced whole by each grouping run; getConversationsFor hands out
	 * this same list object.
	 */
	private ArrayList conversations;
	/**
	 * Callers waiting for the running fetch or grouping; replyToAll swaps in a new list before
	 * answering them.
	 */
	private ArrayList pendingRequests = new ArrayList();
	/**
	 * SMS rows from the latest fetch, set under the lock before the grouping thread starts.
	 */
	private ArrayList fetchedSms;
	/**
	 * Number-to-messages map used only by groupingTask and cleared at the start of each grouping
	 * run.
	 */
	private HashMap messagesByNumber = new HashMap();
	private Runnable groupingTask = new Runnable() {

		// Returns a contact with a number equal to the normalized one, else a contact whose number
		// and the given one are both longer than four characters and one ends with the other.
		// Among several matches the pick is whatever the HashSet iterator yields first. Example:
		// normalized contact number 0612345678 and conversation number 12345678 match by suffix.
		private Contact findConversation(String number, ArrayList contacts) {
			Set result = new HashSet();
			Set result_endsWith = new HashSet();

			for (Contact contact : (ArrayList<Contact>) contacts) {
				for (String phoneNumber : (ArrayList<String>) contact.getNumbers()) {
					phoneNumber = PhoneNormalizer.normalize(phoneNumber);
					if (number.contentEquals(phoneNumber))
						result.add(contact);
					else if (phoneNumber.length() > 4 && number.length() > 4
							 && (phoneNumber.endsWith(number) || number.endsWith(phoneNumber)))
						result_endsWith.add(contact);
				}
			}

			if (result.size() > 0)
				return (Contact) result.iterator().next();
			else if (result_endsWith.size() > 0)
				return (Contact) result_endsWith.iterator().next();

			return null;
		}

		// Finds the existing group for a number, first by compareNumber returning 0, else by the
		// same suffix rule as findConversation: 31612345678 joins the group keyed 612345678, since
		// both exceed four characters and one ends with the other. The first hit in HashMap
		// iteration order wins.
		private Map.Entry findGroupKey(String number) {
			for (Map.Entry entry : (Set<Map.Entry>) messagesByNumber.entrySet()) {
				if (((PhoneNormalizer) entry.getKey()).compareNumber(number) == 0)
					return (Map.Entry) entry;
				else if (number.length() > 4 && ((PhoneNormalizer) entry.getKey()).getNormalized().length() > 4
						 && (number.endsWith(((PhoneNormalizer) entry.getKey()).getNormalized())
							 || ((PhoneNormalizer) entry.getKey()).getNormalized().endsWith(number)))
					return (Map.Entry) entry;
			}

			return null;
		}

		public void run() {
			ArrayList lastConversations = new ArrayList();

			Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] run() -> " +  "resolveState: " + ConversationManager.this.state + ", fetchedSmsArrayList size: " + ConversationManager.this.fetchedSms.size());

			// save copy of arraylist saved in this thread
			ArrayList arrCopy = null;
			// Reading the field under the lock pairs with onFetchSmsResult, which writes it under
			// the same lock.
			synchronized (ConversationManager.this) {
				arrCopy = ConversationManager.this.fetchedSms;
			}
			if (arrCopy != null) {
				// group them to grouped by bnr arrs of sms messages
				// looks in known contacts for every phone number to resolve names
				ArrayList<Contact> contacts = new ArrayList();
				// Contacts are reloaded on every run, so names follow the current phone and VoIP
				// contacts.
				storage.addPhoneContacts(contacts, "", false);
				storage.addVoipContacts(contacts, "", false);
				messagesByNumber.clear();
				for (SmsStorage.SmsMessage sms : (ArrayList<SmsStorage.SmsMessage>) arrCopy) {
					// A message that throws is logged and skipped without stopping the grouping.
					try {
						ArrayList conversation;
						Map.Entry conversationEntry = findGroupKey(sms.phoneNumber.getNormalized());

						if (conversationEntry == null) {
							conversation = new ArrayList();
							// The first message's number becomes the group key; later numbers that
							// findGroupKey matches to it join this list.
							messagesByNumber.put(sms.phoneNumber, conversation);
						} else {
							conversation = (ArrayList) conversationEntry.getValue();
						}

						conversation.add(sms);
					} catch (Exception e) {
						Logger.exception("mobilevoip", e);
					}
				}

				for (Map.Entry conversation : (Set<Map.Entry>) messagesByNumber.entrySet()) {
					// The contact is null when no contact number matches, and getDisplayName then
					// falls back to the number of the newest message.
					Conversation conversation2 = new Conversation((PhoneNormalizer) conversation.getKey(), findConversation(((PhoneNormalizer) conversation.getKey()).getNormalized(), contacts));
					conversation2.addMessages((ArrayList) conversation.getValue());
					lastConversations.add(conversation2);
				}

				// sort conversations by their last message, newest first
				Collections.sort(lastConversations, new Comparator() {

					public int compareByLastMessage(Conversation conversation1, Conversation conversation2) {
						// Comparing the second to the first reverses the date order;
						// getLastMessage is the newest message because addMessages sorts oldest
						// first.
						return conversation2.getLastMessage().date.compareTo(conversation1.getLastMessage().date);
					}

					public int compare(Object object1, Object object2) {
						return compareByLastMessage((Conversation) object1, (Conversation) object2);
					}

				});
			}
			// make it visible
			synchronized (ConversationManager.this) {
				Logger.debug("SMSTHREAD",	"[" + getClass().getName() +"] run() -> " +  "resolveState: " + ConversationManager.this.state + ", ** UPDATE lastConversations **");
				// When fetchedSms was null, the empty list is published.
				conversations = lastConversations;
				ConversationManager.this.state = State.resolved;
				// Publishes the result and answers every queued request. replyToAll then sets
				// state back to idle, unless a callback already started a new fetch, so the next
				// request triggers a new fetch.
				replyToAll();
			}
		}
	};
	private Thread groupingThread = null;

	enum State
	{
		idle,
		fetching,
		grouping,
		resolved
	}

	class PendingRequest
	{
		public Object owner;
		public ConversationCallback callback;
		public PhoneNormalizer phoneNumber;

		public PendingRequest(Object owner, ConversationCallback callback, PhoneNormalizer phoneNumber) {
			this.owner = owner;
			this.callback = callback;
			this.phoneNumber = phoneNumber;
		}
	}

	public ConversationManager(PhoneDataController storage) {
		this.storage = storage;
	}

	/**
	 * Callbacks run while the lock is held and state is still resolved, so a callback that calls
	 * getConversations is answered at once, and one that calls refreshConversations moves state to
	 * fetching, which keeps the final check from resetting it to idle.
	 */
	private void replyToAll() {
		Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] "+"replyToAll()");
		synchronized (this) {
			// A callback may queue a new request (a refresh); it waits in the new list for the
			// next fetch instead of being dropped with the answered ones.
			ArrayList answered = pendingRequests;
			pendingRequests = new ArrayList();
			for (PendingRequest request : (ArrayList<PendingRequest>) answered) {
				request.callback.onConversationsReady(request.owner, true, conversations);
			}
			if (state == State.resolved)
				state = State.idle;
		}
	}

	private void startFetching() {
		Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] "+ "startFetching()");
		// The owner is null and this manager is the callback, so the result returns to
		// onFetchSmsResult on the storage's worker thread.
		storage.getSmsStorage().fetchAllSms(null, this);
	}

	public void onFetchSmsResult(Object owner, ArrayList smsArrayList) {
		// A failed fetch (null) is grouped as an empty list, so the queued requests still get
		// their answer.
		if (smsArrayList == null)
			smsArrayList = new ArrayList();
		Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] "+ "ISmsStorageFetchSmsResult() -> resolveState: "+state+", smsArrayList size: "+smsArrayList.size());
		synchronized (this) {
			// Only the fetching state starts grouping; a result arriving in any other state is
			// ignored.
			switch (state){
				case fetching: {
					state = State.grouping;
					this.fetchedSms = smsArrayList;
					// Each grouping run gets a new thread running the shared groupingTask.
					groupingThread = new Thread(groupingTask);
					groupingThread.start();
					break;
				}
			}
		}
	}

	/**
	 * Insert, update and delete results are not used by this manager.
	 */
	public void onSmsInserted(Object owner, boolean success, long id) {
	}

	public void onSmsUpdated(Object owner, boolean success) {
	}

	public ArrayList getConversations(Object owner, ConversationCallback callback) {
		return getConversationsFor(owner, callback, null);
	}

	public void onSmsDeleted(Object owner, int deleted) {
	}

	/**
	 * Returns a list at once only in the resolved state; otherwise it queues the caller, returns
	 * null and the list arrives later through the callback. The phone numbers are not stored with
	 * the queued request, so a queued caller receives all conversations.
	 */
	public ArrayList getConversationsFor(Object owner, ConversationCallback callback, ArrayList phoneNumbers) {
		Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] GetConversations() -> resolveState: "+state);
		synchronized (this) {
			ArrayList result = null;

			switch (state){
				// No break: after starting the fetch, control falls into the fetching case so this
				// caller is queued too.
				case idle: {
					state = State.fetching;
					startFetching();
				}
				case grouping:
				case fetching: {
					pendingRequests.add(new PendingRequest(owner, callback, null));
					break;
				}
				case resolved: {
					if (phoneNumbers == null)
						return conversations;

					// Keeps conversations whose newest message matches any given number; result
					// stays null when none match.
					for (Conversation conv : (ArrayList<Conversation>) conversations) {
						for (PhoneNormalizer phoneNumber : (ArrayList<PhoneNormalizer>) phoneNumbers) {
							if (conv.matchesNumber(phoneNumber)) {
								if (result == null)
									result = new ArrayList();

								result.add(conv);
							}
						}
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getConversationsFor, a resolved state also starts a new fetch, so a caller can force
	 * a reload; during fetching or grouping the caller only joins the running request.
	 */
	public void refreshConversations(Object owner, ConversationCallback callback)
	{
		Logger.debug("SMSTHREAD", "[" + getClass().getName() +"] RefreshConversations() -> resolveState: " + state);
		synchronized (this) {
			switch (state){
				case resolved:
				// Falls through to queue this caller after starting the fetch.
				case idle: {
					state = State.fetching;
					startFetching();
				}
				case grouping:
				case fetching: {
					pendingRequests.add(new PendingRequest(owner, callback, null));
					break;
				}
			}
		}
	}

	/**
	 * Messages of one grouped number kept in date order, with the contact found for it or null.
	 */
	public static class Conversation
	{
		private ArrayList messages = new ArrayList();
		private Contact contact;

		public Conversation(PhoneNormalizer bnr, Contact contact) {
			this.contact = contact;
		}

		public void addMessages(ArrayList arrayList) {
			this.messages.addAll(arrayList);

			// sort by date, oldest first
			Collections.sort(this.messages, new Comparator() {

				public int compareByDate(SmsStorage.SmsMessage message1, SmsStorage.SmsMessage message2) {
					return message1.date.compareTo(message2.date);
				}

				public int compare(Object o1, Object o2) {
					return compareByDate((SmsStorage.SmsMessage) o1, (SmsStorage.SmsMessage) o2);
				}
			});
		}

		public ArrayList getMessages() {
			return this.messages;
		}

		public boolean hasContact()
		{
			return contact != null;
		}

		public String getDisplayName() {
			return hasContact() ? this.contact.getName() : this.getLastMessage().phoneNumber.getNumber();
		}

		public SmsStorage.SmsMessage getLastMessage() {
			// Reads the newest message, since messages are sorted oldest first; it needs at least
			// one message.
			return (SmsStorage.SmsMessage) this.messages.get(this.messages.size() - 1);
		}

		/**
		 * Checks only the number of the newest message.
		 */
		public boolean matchesNumber(PhoneNormalizer bnr) {
			return this.getLastMessage().phoneNumber.matches(bnr);
		}
	}

}
