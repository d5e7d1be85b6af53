package app.contactdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import logging.DebugLog;

/**
 * Entry to the debug screens: the state overview and the event list.
 */
public class DebugSettingsDetailFragment extends BaseDetailFragment
{
    public DebugSettingsDetailFragment()
    {
        super();

        // The title is fixed text, not a string resource, so it is not translated.
        mTitle = "Debug Settings";
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.DebugSettings;
    }

    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_debugsettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.debug( "VIEW", "Creating DebugSettings Fragment" );

        View view = inflater.inflate( getLayoutIds(), container, false );

        Button overviewButton = (Button)view.findViewById( R.id.ButtonDebugSettingsOverview );
        Button eventListButton = (Button)view.findViewById( R.id.ButtonDebugSettingsEventList );

        overviewButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                getBaseActivity().showDetailsView( OverviewDetailFragment.class, null );
            }
        });

        eventListButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Bundle args = new Bundle();
                // The list type travels as its int value under the key "ListType".
                args.putInt( "ListType", EventListType.Events.m_iValue );

                getBaseActivity().showDetailsView( EventListDetailFragment.class, args );
            }
        });

        return view;
    }
}
