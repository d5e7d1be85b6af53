/*
 * Shows one of two diagnostic lists, recent events or recorded state changes, chosen by the
 * integer stored under "ListType" in the saved state or the fragment arguments. onCreate resolves
 * that integer to a list type, and onCreateView builds the matching log object and adapter.
 * onPause and onSaveInstanceState write the type back so a recreated fragment shows the same list.
 * Each adapter renders rows from the shared listview_row_events_item layout, with a colored
 * background and a formatted timestamp.
 */
package app.contactdetails;

import GarleLin.Overview.StateView;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solredor.Frynga.R;
import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import shared.MobileVoip.AppDiagnostics.EventEntry;
import logging.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventListDetailFragment extends BaseDetailFragment
{
    private ListView eventRowsList = null;

    // State change log
    private StateChangeLog stateChangeLog = null;
    /**
     * Set only when the list type is StateChanges; otherwise stays null.
     */
    private StateChangeAdapter stateChangeAdapter = null;
    // Event log
    private EventLog eventLog = null;
    /**
     * Set only when the list type is Events; refresh() relies on it being null for the other list
     * types.
     */
    private EventAdapter eventAdapter = null;

    /**
     * Unknown until onCreate finds a stored value; with Unknown, onCreateView attaches no adapter
     * and the list stays empty.
     */
    private EventListType listType;


    /**
     * Reads the list type from the saved state, or from the arguments when there is none.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fall back to the fragment arguments when there is no saved state
        if( savedInstanceState == null )
            savedInstanceState = getArguments();

        listType = EventListType.Unknown;
        // The stored integer is used as an index into values(), so it must lie between 0 and the
        // number of constants minus one or the lookup throws.
        if( savedInstanceState != null && savedInstanceState.containsKey( "ListType" ) )
            listType = EventListType.values()[ savedInstanceState.getInt( "ListType" ) ];
    }


    /**
     * Builds the log and adapter for the current list type and passes 200 to the loader, so
     * onCreate must already have set listType.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        DebugLog.debug( "FAGMENT", "Creating EventListDetail Fragment" );

        View view = layoutInflater.inflate( getLayoutIds(), viewGroup, false );

        eventRowsList = (ListView) view.findViewById( R.id.ListViewEventRows );

        // No branch for Unknown, so the list view gets no adapter in that case.
        switch( listType )
        {
            case StateChanges:
                stateChangeLog = new StateChangeLog();
                stateChangeAdapter = new StateChangeAdapter( getActivity(), R.layout.listview_row_events_item,
                        stateChangeLog.loadStateChanges( 200 ) );
                eventRowsList.setAdapter( stateChangeAdapter );
                break;
            case Events:
                eventLog = new EventLog( this );
                eventAdapter = new EventAdapter( getActivity(), R.layout.listview_row_events_item,
                        eventLog.getRecentEvents( 200 ) );
                eventRowsList.setAdapter( eventAdapter );
                break;
        }

        return view;
    }


    /**
     * Copies the list type into the arguments bundle, the fallback onCreate reads when no saved
     * state exists.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        Bundle bundle = getArguments();
        if( bundle != null )
            bundle.putInt( "ListType", listType.m_iValue );
        else
            DebugLog.warn( "FRAGMENT", "[" + getClass().getName() + "] >  onPause() > No bundle available!!" );
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt( "ListType", listType.m_iValue );
    }
    
    
    /**
     * Only redraws the event list; for the state-change list eventAdapter is null and nothing
     * happens.
     */
    public void refresh()
    {
        if( eventAdapter != null && eventRowsList != null )
        {
            eventAdapter.notifyDataSetChanged();
            eventRowsList.invalidate();
        }
    }


    /**
     * Tags the fragment for the Settings tab with an EventList body and starts with Unknown until
     * onCreate reads the stored type.
     */
    public EventListDetailFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.EventList;
        listType = EventListType.Unknown;
    }

    
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_eventlist;
    }


    /**
     * Renders EventEntry items, coloring each row by its category.
     */
    public class EventAdapter extends ArrayAdapter<EventEntry>
    {
        private LinearLayout rowLayout;
        private TextView typeView;
        private TextView infoView;
        private TextView whenView;
        private int layoutId;
        /**
         * Kept separately from the ArrayAdapter storage; getItem and getCount read only this list.
         */
        private List items;


        public EventAdapter( Context context, int layoutId, List events )
        {
            super( context, layoutId, events );
            this.layoutId = layoutId;
            items = events;
        }


        /**
         * Returns null for a null list; otherwise an out-of-range position throws from the list's
         * get.
         */
        @Override
        public EventEntry getItem( int position )
        {
            if( items == null )
                return null;
            else
                return (EventEntry) items.get( position );
        }


        @Override
        public int getCount()
        {
            if( items == null )
                return 0;
            else
                return items.size();
        }


        /**
         * Reuses convertView when given and fills the three text views and row background from the
         * entry.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // With an empty or null list, convertView is returned unchanged, which may be null.
            if( getCount() > 0 )
            {
                View rowView = convertView;

                if( rowView == null )
                {
                    LayoutInflater inflater = getLayoutInflater( null );
                    rowView = inflater.inflate( layoutId, parent, false );
                }

                EventEntry event = getItem( position );

                // A null entry leaves the row as inflated or recycled, without new text or colors.
                if( event != null )
                {
                    whenView = (TextView) rowView.findViewById( R.id.event_when );
                    typeView = (TextView) rowView.findViewById( R.id.event_type );
                    infoView = (TextView) rowView.findViewById( R.id.event_info );

                    rowLayout = (LinearLayout) rowView.findViewById( R.id.event_row );

                    int background;
                    int foreground;
                    // Defaults for any category not listed below: white text on black.
                    background = Color.BLACK;
                    foreground = Color.WHITE;
                    // C2DM and Connectivity use black text because their backgrounds are light;
                    // the other cases keep white text.
                    switch( event.category )
                    {
                        case C2DM:
                            background = Color.GREEN;
                            foreground = Color.BLACK;
                            break;
                        case VCCB:
                            background = Color.BLUE;
                            break;
                        case User:
                            background = Color.MAGENTA;
                            break;
                        case P2P:
                            background = Color.DKGRAY;
                            break;
                        case Connectivity:
                            background = Color.CYAN;
                            foreground = Color.BLACK;
                            break;
                        case Application:
                            background = Color.RED;
                            break;
                    }

                    rowLayout.setBackgroundColor( background );

                    try
                    {
                        // Pattern uses the device default locale and an unpadded seconds field, so
                        // 9:05:07 prints as "09:05:7".
                        final DateFormat compare = new SimpleDateFormat( "d MMM. yyyy HH:mm:s" );

                        whenView.setText( compare.format( event.time ) );
                        whenView.setTextColor( foreground );

                        typeView.setText( event.category.getLabel() );
                        typeView.setTextColor( foreground );

                        infoView.setText( event.message );
                        infoView.setTextColor( foreground );
                    }
                    catch( ParseException e )
                    {
                        throw new IllegalArgumentException();
                    }
                }
                return rowView;
            }
            return convertView;
        }
    }

    /**
     * Renders StateView.StateChange items; rows of the same group share a background color.
     */
    public class StateChangeAdapter extends ArrayAdapter<StateView.StateChange>
    {
        private LinearLayout rowLayout;
        private TextView typeView;
        private TextView infoView;
        private TextView whenView;
        private int layoutId;
        private List items;

        
        /**
         * Maps each group name to the color it got on first sight, so a group keeps its color
         * while this adapter lives.
         */
        private HashMap colorByGroup;        
        private int rowColor = Color.DKGRAY;
        /**
         * Cycles DKGRAY, BLUE, RED, MAGENTA, BLACK and back; since rowColor starts at DKGRAY, the
         * first color handed out is BLUE, and the sixth distinct group repeats BLUE.
         */
        private int nextColor()
        {
            switch(rowColor)
            {
                case Color.DKGRAY:
                    rowColor = Color.BLUE;
                    break;
                case Color.BLUE:
                    rowColor = Color.RED;
                    break;
                case Color.RED:
                    rowColor = Color.MAGENTA;
                    break;
                case Color.MAGENTA:
                    rowColor = Color.BLACK;
                    break;
                case Color.BLACK:
                    rowColor = Color.DKGRAY; 
                    break;
            }
            
            return rowColor;
        }
        
        
        /**
         * Returns the stored color for a known group, else takes the next color in the cycle and
         * stores it; groups "A", "B", "A" get BLUE, RED, BLUE.
         */
        private int colorFor( String group )
        {
          if ( colorByGroup.containsKey( group ) )
          {
            return ( (Integer)colorByGroup.get(group) ).intValue();
          }
          else
          {
            int color = nextColor();
            colorByGroup.put( group, color ); 
            return color;
          }          
        }

        
        public StateChangeAdapter( Context context, int layoutId, List<StateView.StateChange> list )
        {
            super( context, layoutId, list );
            this.layoutId = layoutId;
            items = list;
            colorByGroup = new HashMap<String, Integer>();
        }


        @Override
        public StateView.StateChange getItem( int position )
        {
            if( items == null )
                return null;
            else
                return (StateView.StateChange) items.get( position );
        }


        @Override
        public int getCount()
        {
            if( items == null )
                return 0;
            else
                return items.size();
        }


        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            if( getCount() > 0 )
            {
                View rowView = convertView;

                if( rowView == null )
                {
                    LayoutInflater inflater = getLayoutInflater( null );
                    rowView = inflater.inflate( layoutId, parent, false );
                }

                StateView.StateChange event = getItem( position );

                if( event != null )
                {
                    whenView = (TextView) rowView.findViewById( R.id.event_when );
                    typeView = (TextView) rowView.findViewById( R.id.event_type );
                    infoView = (TextView) rowView.findViewById( R.id.event_info );

                    rowLayout = (LinearLayout) rowView.findViewById( R.id.event_row );

                    int background;
                    int foreground;
                    // The group's color depends on the order in which groups are first drawn, not
                    // on list order.
                    background = colorFor( event.groupName );
                    foreground = Color.WHITE;

                    rowLayout.setBackgroundColor( background );

                    try
                    {
                        final DateFormat compare = new SimpleDateFormat( "d MMM. yyyy HH:mm:s" );

                        whenView.setText( compare.format( event.pointOfTime ) );
                        whenView.setTextColor( foreground );

                        typeView.setText( event.groupName );
                        typeView.setTextColor( foreground );

                        // Shows the change as "key=value"; Locale.US keeps the formatting
                        // independent of the device locale.
                        infoView.setText( String.format( Locale.US, "%s=%s", event.key, event.value ) );
                        infoView.setTextColor( foreground );
                    }
                    catch( ParseException e )
                    {
                        throw new IllegalArgumentException();
                    }
                }
                return rowView;
            }
            // An empty or null list returns convertView unchanged, as in EventAdapter.
            return convertView;
        }
    }
}
