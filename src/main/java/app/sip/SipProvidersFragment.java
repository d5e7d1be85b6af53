package app.sip;

import logging.DebugLog;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The SIP provider list of the SipGo brand. AppUserControl looks it up by its class name as tag
 * and tells it when a new list has arrived; the list itself stays in AppUserControl.
 */
public class SipProvidersFragment extends BaseFragment {

    /**
     * Only logs. The list itself stays in AppUserControl, so nothing is redrawn here.
     */
    public void refreshProviders() {
        DebugLog.d(this, "refreshProviders");
    }
}
