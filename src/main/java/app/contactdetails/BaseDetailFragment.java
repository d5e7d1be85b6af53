package app.contactdetails;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Base of the screens shown in a detail pane (compose message, contact details, event list,
 * overview, volume control); everything they share comes from BaseFragment.
 */
public abstract class BaseDetailFragment extends BaseFragment {

	public BaseDetailFragment()
	{
		super();
	}
}
