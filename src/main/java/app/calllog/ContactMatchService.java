/*
 * Resolves a phone number to matching phone-book contacts on background threads. findMatchesAsync
 * wraps the number in a ContactMatchRequest, registers its thread in tasks and starts it. The
 * request reloads all contacts into the shared list under that list's lock, compares normalized
 * numbers, and passes the result, or null, to its MatchListener from the worker thread. Exact
 * matches take priority, and suffix matches are used only when none exists. cancelAll detaches
 * every listener, interrupts the threads and forgets them.
 */
package app.calllog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.common.VoipContacts.ContactMatch;
import app.common.VoipContacts.MatchListener;
import app.common.VoipContacts.MatchRequest;
import logging.DebugLog;
import logging.Logger;
import app.net.ContactProvider;
import app.contacts.Contact;
import shared.MobileVoip.MobileApplication;

/**
 * Basic Contact Service that is used for Searching and Matching phonebook Entries.Searching and Matching are done in a background Task.
 */
public class ContactMatchService {

    /**
     * The singleton instance
     */
    public static final ContactMatchService INSTANCE = new ContactMatchService();

    /**
     * Shared scratch list refilled by every search. All access is under its own lock, so
     * concurrent requests scan one at a time and never clear each other's data mid-scan.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    /**
     * Running requests mapped to their threads, guarded by the map's lock; each request removes
     * its own entry when run ends.
     */
    private final HashMap<MatchRequest, Thread> tasks = new HashMap<MatchRequest, Thread>();

    private ContactMatchService() {
    }

    public class ContactMatchRequest implements MatchRequest {

        /**
         * Guards listener, so cancelAll can clear it while run is reading it.
         */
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
        private ContactMatch[] findMatches(String phoneNumber) {
            // Returns every contact number whose normalized form equals the normalized query. If
            // there is none, it returns the reduced suffix matches described below, and it returns
            // null rather than an empty array when nothing matches.
            ContactMatch[] ret = null;

            synchronized (contacts) {
                // The phone book is read for each search, so matches follow the user's edits.
                contacts.clear();
                MobileApplication.instance.paymentModule.loadPhoneContacts(contacts, "", false, null, null);
                List<ContactMatch> branches = new ArrayList<ContactMatch>();
                List<ContactMatch> end_branches = new ArrayList<ContactMatch>();

                // Both sides pass through the same normalizer, so formatting differences do not
                // block a match.
                phoneNumber = PhoneNormalizer.normalize(phoneNumber);

                for (Contact contact : contacts) {

                    // A contact with several matching numbers contributes one ContactMatch per
                    // number.
                    for (String item : (ArrayList<String>) contact.getNumbers()) {
                        String normalized = PhoneNormalizer.normalize(item);

                        if (phoneNumber.contentEquals(normalized)) {
                            ContactMatch result = new ContactMatch(
                                    contact.getId(),
                                    contact.getName(),
                                    item,
                                    normalized,
                                    ContactProvider.getInstance().loadPhoto(contact.getId()),
                                    contact.getLookupKey()
                            );

                            branches.add(result);
                            DebugLog.debug(this, "findMatch - Full Match=%s", result);
                        } else if (normalized.length() > 4 && phoneNumber.length() > 4
                                && (phoneNumber.endsWith(normalized) || normalized.endsWith(phoneNumber))) {

                            // A suffix match needs both normalized numbers to be longer than 4
                            // characters, and one must end with the other, in either direction. A
                            // query of 4915112345678 matches a stored 15112345678, but a stored
                            // 1234 never matches.
                            ContactMatch result = new ContactMatch(
                                    contact.getId(),
                                    contact.getName(),
                                    item,
                                    normalized,
                                    ContactProvider.getInstance().loadPhoto(contact.getId()),
                                    contact.getLookupKey()
                            );

                            end_branches.add(result);
                            DebugLog.debug(this, "findMatch - End Match=%s", result);
                        }
                    }
                }

                // and return matching contact
                if (branches.size() == 0 && end_branches.size() > 0) {
                    // Suffix matches are ordered longest normalized number first.
                    java.util.Collections.sort(end_branches, new Comparator<ContactMatch>() {
                        @Override
                        public int compare(ContactMatch m1, ContactMatch m2) {
                            return m2.normalizedNumber.length() - m1.normalizedNumber.length();
                        }
                    });

                    // Drops each suffix match whose number is itself a suffix of a longer match.
                    // If both 15112345678 and 12345678 matched, 12345678 is removed and only
                    // 15112345678 is returned.
                    List<ContactMatch> itemsToRemove = new ArrayList<ContactMatch>();

                    for (ContactMatch outP : end_branches) {
                        // Removals are collected in a separate list, because end_branches cannot
                        // be modified while it is being iterated.
                        if (itemsToRemove.contains(outP))
                            continue;
                        for (ContactMatch inP : end_branches) {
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
                    // There are neither exact nor suffix matches.
                    branches = null;
                }

                if (branches != null && branches.size() > 0) {
                    ret = branches.toArray(new ContactMatch[branches.size()]);
                    // The array shares its ContactMatch objects with branches, so the photo reload
                    // below also reaches the returned entries.
                    for (ContactMatch entry : branches) {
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
        public String getNumber() {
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
            // The result, including null, is reported from this worker thread. Any Throwable is
            // logged, and the request then deregisters itself and drops its listener.
            try {
                ContactMatch[] results = findMatches(query);
                MatchListener listener = getListener();

                if (listener != null)
                    listener.onContactMatchResolved(this, results);
            } catch (Throwable t) {
                Logger.error("MobileVoip", "", t);
            }

            // If cancelAll has already cleared tasks, this removal finds nothing and has no
            // effect.
            INSTANCE.removeTask(this);
            listener = null;
        }
    }

    private void removeTask(MatchRequest task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Returns the request at once, and its listener receives the result later on a new thread. The
     * thread is put in tasks before it starts and under the lock removeTask also takes, so the
     * request cannot finish and remove itself before it is registered.
     */
    public MatchRequest findMatchesAsync(MatchListener listener, String query) {
        ContactMatchRequest task = new ContactMatchRequest(listener, query);

        synchronized( tasks ) {
            final Thread work = new Thread(task);
            tasks.put(task, work);
            work.start();
        }
        return task;
    }
    /**
     * Clears each listener under its request's lock first, so a search that finishes during
     * cancellation reads null and makes no callback.
     */
    public void cancelAll() {
        synchronized (tasks) {
            for (final MatchRequest r : tasks.keySet()) {
                if (r instanceof ContactMatchRequest) {
                    ContactMatchRequest req = (ContactMatchRequest) r;
                    synchronized (req.lock) {
                        req.listener = null;
                    }
                }
            }
            for(final Thread t : tasks.values()) {
                try {
                    // Listeners are detached above, so a running search reports to nobody; the
                    // thread is interrupted and the map is cleared.
                    t.interrupt();
                } catch (Throwable e) {
                    Logger.error("MobileVoip", "", e);
                }
            }
            tasks.clear();
        }
    }
}
