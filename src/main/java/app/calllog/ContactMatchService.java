package app.calllog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.common.ContactMatcher.MatchListener;
import app.common.ContactMatcher.MatchRequest;
import app.common.ContactMatcher.MatchResult;
import logging.DebugLog;
import logging.Logger;
import app.net.ContactProvider;
import phonebook.Contact;

/**
 * Basic Contact Service that is used for Searching and Matching phonebook Entries.Searching and Matching are done in a background Task.
 */
public class ContactMatchService {

    /**
     * The singleton instance
     */
    public static final ContactMatchService INSTANCE = new ContactMatchService();

    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private final HashMap<MatchRequest, Thread> tasks = new HashMap<MatchRequest, Thread>();

    private ContactMatchService() {
    }

    public class ContactMatchRequest implements MatchRequest {

        private final Object lock = new Object();
        private String query;
        private MatchListener listener;

        public ContactMatchRequest(MatchListener listener, String query) {
            this.listener = listener;
            this.query = query;
        }

        //***************************************************************************************************
        // private Helper for internal use
        //***************************************************************************************************
        private MatchResult[] findMatches(String phoneNumber) {
            MatchResult[] ret = null;

            synchronized (contacts) {
                List<MatchResult> branches = new ArrayList<MatchResult>();
                List<MatchResult> end_branches = new ArrayList<MatchResult>();

                phoneNumber = PhoneNormalizer.normalize(phoneNumber);

                // Holds the contacts lock for the whole search, including the photo loads.
                for (Contact contact : contacts) {

                    for (String item : contact.getNumbers()) {
                        String normalized = PhoneNormalizer.normalize(item);

                        if (phoneNumber.contentEquals(normalized)) {
                            MatchResult result = new MatchResult(
                                    contact.getContactId(),
                                    contact.getDisplayName(),
                                    item,
                                    normalized,
                                    ContactProvider.getInstance().loadPhoto(contact.getContactId()),
                                    contact.getLookupKey()
                            );

                            branches.add(result);
                            DebugLog.debug(this, "findMatch - Full Match=%s", result);
                        } else if (normalized.length() > 4 && phoneNumber.length() > 4
                                && (phoneNumber.endsWith(normalized) || normalized.endsWith(phoneNumber))) {

                            MatchResult result = new MatchResult(
                                    contact.getContactId(),
                                    contact.getDisplayName(),
                                    item,
                                    normalized,
                                    ContactProvider.getInstance().loadPhoto(contact.getContactId()),
                                    contact.getLookupKey()
                            );

                            end_branches.add(result);
                            DebugLog.debug(this, "findMatch - End Match=%s", result);
                        }
                    }
                }

                // and return matching contact
                if (branches.size() == 0 && end_branches.size() > 0) {
                    // Longest numbers first. A shorter candidate is then dropped when a longer one
                    // ends with it. For example, "5551234" loses to "4915551234".
                    java.util.Collections.sort(end_branches, new Comparator<MatchResult>() {
                        @Override
                        public int compare(MatchResult m1, MatchResult m2) {
                            return m2.normalizedNumber.length() - m1.normalizedNumber.length();
                        }
                    });

                    List<MatchResult> itemsToRemove = new ArrayList<MatchResult>();

                    for (MatchResult outP : end_branches) {
                        if (itemsToRemove.contains(outP))
                            continue;
                        for (MatchResult inP : end_branches) {
                            if (outP != inP) {
                                if (outP.normalizedNumber.length() < inP.normalizedNumber.length()) {
                                    if (inP.normalizedNumber.endsWith(outP.normalizedNumber)) {
                                        itemsToRemove.add(outP);
                                    }
                                }
                            }
                        }
                    }

                    end_branches.removeAll(itemsToRemove);
                    branches = end_branches;
                } else if (branches.size() <= 0) {
                    // Returns null, not an empty array, when nothing matches.
                    branches = null;
                }

                if (branches != null && branches.size() > 0) {
                    ret = branches.toArray(new MatchResult[branches.size()]);
                    for (MatchResult entry : branches) {
                        // Reloads the photo only when one was already found.
                        if (entry.photo != null) {
                            entry.photo = ContactProvider.getInstance().loadPhoto(entry.contactId);
                        }
                    }
                } else {
                    ret = null;
                }
            }

            return ret;
        }

        @Override
        public String getQuery() {
            return query;
        }

        public MatchListener getListener() {
            synchronized (lock) {
                return listener;
            }
        }

        //***************************************************************************************************
        // Override Implementation of Runnable
        //***************************************************************************************************
        @Override
        public void run() {
            try {
                MatchResult[] results = findMatches(query);
                MatchListener listener = getListener();

                if (listener != null)
                    listener.onMatchesFound(this, results);
            } catch (Throwable t) {
                Logger.error("MobileVoip", "", t);
            }

            // Always untracks itself and clears the listener, even when matching or the callback
            // throws.
            INSTANCE.removeTask(this);
            listener = null;
        }
    }

    private void removeTask(MatchRequest task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    public MatchRequest findMatchesAsync(MatchListener listener, String query) {
        ContactMatchRequest task = new ContactMatchRequest(listener, query);

        synchronized( tasks ) {
            final Thread work = new Thread(task);
            tasks.put(task, work);
            work.start();
        }
        return task;
    }
    public void cancelAll() {
        synchronized (tasks) {
            for(final Thread t : tasks.values()) {
                try {
                    // Thread.stop() throws UnsupportedOperationException on Android; it is logged
                    // and the map is cleared anyway.
                    t.stop();
                } catch (Throwable e) {
                    Logger.error("MobileVoip", "", e);
                }
            }
            tasks.clear();
        }
    }
}
