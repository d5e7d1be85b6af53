package app.sip;

import logging.DebugLog;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The SIP provider list of the SipGo brand. AppUserControl finds it by its class name as tag and
 * tells it when a new provider list has arrived.
 */
public class SipProvidersFragment extends BaseFragment {

    /**
     * The new list is kept by AppUserControl; getSipProviders() returns it without a new request
     * only while one is pending, so it is not asked for again from here.
     */
    public void refreshProviders() {
        DebugLog.d(this, "refreshProviders");
    }
}
