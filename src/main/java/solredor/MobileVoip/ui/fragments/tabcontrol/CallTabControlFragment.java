package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.history.ui.CallFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;

/**
 * The page of the Call tab: it holds the dialer.
 */
public class CallTabControlFragment extends BaseFragment {

    /**
     * Call is the default tab type when the fragment is recreated without arguments.
     */
    public CallTabControlFragment() {
        super();
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Dialer;
    }

    public static CallTabControlFragment newInstance(TabFragmentType type) {
        CallTabControlFragment fragment = new CallTabControlFragment();
        Bundle args = new Bundle(1);
        args.putSerializable(TabFragmentType.class.getSimpleName(), type);
        fragment.setArguments(args);
        // The type is also kept in the arguments, because a fragment recreated by the system goes
        // through the empty constructor and onCreate restores the type from there.
        fragment.m_eTabFragmentType = type;
        return fragment;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_calltabcontrol;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without a stored type the value set by the constructor stays.
        if (args != null && args.getSerializable(TabFragmentType.class.getSimpleName()) != null) {
            m_eTabFragmentType = (TabFragmentType) args.getSerializable(TabFragmentType.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        FragmentManager fm = getChildFragmentManager();
        // A restored child dialer is kept instead of adding a second one.
        if (fm.findFragmentById(R.id.calltab_body_pane) == null) {
            fm.beginTransaction().add(R.id.calltab_body_pane, new CallFragment(), CallFragment.class.getName()).commit();
        }
        return view;
    }
}
