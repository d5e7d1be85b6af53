/*
 * Shows the current state groups from StateView as a list, each row holding the group name over a
 * table of key/value pairs. onCreateView first records four phone/SIM values from the payment
 * module into StateRegister, then loads the groups, so those values appear in the first load.
 * Reading groups and writing registers both happen while holding the CLock instance. A refresh
 * button reloads the groups, and a changes button opens EventListDetailFragment set to show state
 * changes. The hosting activity must implement two listener interfaces and is told when this
 * detail appears and goes away.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import logging.DebugLog;

public class OverviewDetailFragment extends BaseDetailFragment
{
    private ListView groupList=null;
    private Button refreshButton=null;
    private Button changesButton=null;
    
    /**
     * Adapter over a fixed array of groups; a new one is built on each load rather than updating
     * this one.
     */
    public class GroupAdapter extends BaseAdapter
    {
        private Context context;
        private StateView.Group[] groups;
        
        public GroupAdapter( Context context, StateView.Group[] groups )
        {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public int getCount()
        {
            return groups.length;
        }

        @Override
        public Object getItem( int position )
        {
            return groups[position];
        }

        @Override
        public long getItemId( int position )
        {
            // Uses the position as the id, since groups carry no id of their own.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View renderView = convertView;
            
            if ( renderView == null )
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                renderView = inflater.inflate(
                        R.layout.listview_row_overview_group_item,
                        parent, false);
            }
            
            StateView.Group group = groups[position];
                      
            TextView groupNameView = (TextView) renderView.findViewById( R.id.textViewOverviewGroupRowGroupName );
            groupNameView.setText( group.name );
            
            TableLayout table = (TableLayout) renderView.findViewById( R.id.tableOverviewGroupRow );
            // Clears rows left from a recycled view, which may have shown another group.
            table.removeAllViews();
            
            StateView.KeyValue[] kvs = group.keyValues;
            // Each key/value pair becomes one table row of three text views: "key:", a single
            // space, and the value.
            for( StateView.KeyValue kv : kvs )
            {
                TableRow row = new TableRow( this.context );
                TextView key = new TextView( this.context );
                key.setText( kv.key + ":" );
                row.addView( key );
                TextView space = new TextView( this.context );
                space.setText( " " );
                row.addView( space );
                TextView value = new TextView( this.context );
                value.setText( kv.value );
                row.addView( value );                
                table.addView( row, new TableLayout.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT) );
            }

            return renderView;
        }
        
    }

    /**
     * Takes the group array under CLock and always releases it in finally, then swaps in a fresh
     * adapter.
     */
    private void loadGroups()
    {
        StateView.Group[] groups = null;
        
            
        CLock.getInstance().myLock();
        try
        {    
            groups = StateView.instance.GetGroups();                       
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }            
        GroupAdapter adapter = new GroupAdapter( getActivity(), groups );
        groupList.setAdapter( adapter );
    }
    
    /**
     * Tags the fragment for the Settings tab with an Overview body.
     */
    public OverviewDetailFragment()
    {
        super();
        
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.Overview;
    }
    
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_overview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.debug( "VIEW", "Creating DetailOverview Fragment" );

        View view = inflater.inflate( getLayoutIds(), container, false );
        
        groupList = (ListView)view.findViewById( R.id.ListViewOverviewGroups );
        refreshButton = (Button)view.findViewById( R.id.ButtonOverviewRefresh );
        changesButton = (Button)view.findViewById( R.id.ButtonOverviewChanges );
        
        // Refresh rereads the groups, picking up any register changes made since the last load.
        refreshButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                loadGroups();                  
            }
            
        });
        
        changesButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    Bundle args = new Bundle();
                    // Passes the StateChanges list type as "ListType", the key
                    // EventListDetailFragment reads in onCreate.
                    args.putInt( "ListType", EventListType.StateChanges.m_iValue );
                    
                    getBaseActivity().showDetailsView( EventListDetailFragment.class, args );
                }
                catch (Throwable t)
                {
                    DebugLog.error("MobileVoip", "", t);
                }
            }
        });

        // Any failure while reading the payment module values is logged, and the lock is released
        // in finally either way.
        try
        {
            CLock.getInstance().myLock();   
            StateRegister.instance.Set( "Phone", "CountryCode", getApp().paymentModule.getMobileCountryCodeSim() );
            StateRegister.instance.Set( "Phone", "CountryCodeOperator", getApp().paymentModule.getMobileCountryCodeOperator() );
            StateRegister.instance.Set( "Phone", "OperatorCode", getApp().paymentModule.getMobileOperatorCode() );
            StateRegister.instance.Set( "Phone", "IsoCountry", getApp().paymentModule.getSimCountryId() );
        }
        catch(Throwable t)
        {
            DebugLog.logException( "mv", t );
        }
        finally
        {
            CLock.getInstance().myUnlock();                   
        }
        
        // Runs after the registers are set so the Phone group includes the new values.
        loadGroups();
        
        return view;
    }

    /**
     * Throws a ClassCastException with a clear message if the activity lacks either listener
     * interface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }

        try
        {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
    }

    /**
     * Clears both listeners so the fragment holds no reference to the detached activity.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        m_onItemSelectedListener = null;
        m_onDetailChangeListener = null;
    }

    /**
     * Tells the activity this detail is now shown; relies on onAttach having set the listener.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        m_onDetailChangeListener.onDetailChanged(true, this);
    }

    /**
     * Reports the detail as gone before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }
}
