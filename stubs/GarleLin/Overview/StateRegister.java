/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Overview;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's register of named values in groups (shown by the Overview screen). Every change is
 * kept in a log of the last 500 changes, which StateView reads.
 */
public class StateRegister
{
	public static final StateRegister					instance	= new StateRegister();

	private static final int							MAX_CHANGES	= 500;

	final Map<String,Map<String,String>>				groups		= new LinkedHashMap<String,Map<String,String>>();
	final List<StateView.StateChange>					changes		= new ArrayList<StateView.StateChange>();

	private StateRegister()
	{
	}

	public synchronized void Set( String sGroup, String sKey, String sValue )
	{
		Map<String,String> group = groups.get( sGroup );
		if ( group == null )
		{
			group = new LinkedHashMap<String,String>();
			groups.put( sGroup,group );
		}
		String sNew = sValue == null ? "" : sValue;
		if ( sNew.equals( group.put( sKey,sNew ) ) )
		{
			return;
		}
		StateView.StateChange change = new StateView.StateChange();
		change.pointOfTime = new Date();
		change.groupName = sGroup;
		change.key = sKey;
		change.value = sNew;
		changes.add( change );
		if ( changes.size() > MAX_CHANGES )
		{
			changes.remove( 0 );
		}
	}

	public void Set( String sGroup, String sKey, int iValue )
	{
		Set( sGroup,sKey,Integer.toString( iValue ) );
	}
}
