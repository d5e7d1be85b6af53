/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Overview;

import java.util.Date;
import java.util.Map;

/**
 * Reads the state register: its groups with their values, and the latest changes.
 */
public class StateView
{
	public static final StateView	instance	= new StateView();

	public static class KeyValue
	{
		public String	key;
		public String	value;
	}

	public static class Group
	{
		public String		name;
		public KeyValue[]	keyValues;
	}

	public static class StateChange
	{
		public Date		pointOfTime;
		public String	groupName;
		public String	key;
		public String	value;
	}

	private StateView()
	{
	}

	public Group[] GetGroups()
	{
		StateRegister register = StateRegister.instance;
		synchronized ( register )
		{
			Group[] groups = new Group[ register.groups.size() ];
			int i = 0;
			for ( Map.Entry<String,Map<String,String>> entry : register.groups.entrySet() )
			{
				Group group = new Group();
				group.name = entry.getKey();
				group.keyValues = new KeyValue[ entry.getValue().size() ];
				int j = 0;
				for ( Map.Entry<String,String> value : entry.getValue().entrySet() )
				{
					KeyValue keyValue = new KeyValue();
					keyValue.key = value.getKey();
					keyValue.value = value.getValue();
					group.keyValues[ j++ ] = keyValue;
				}
				groups[ i++ ] = group;
			}
			return groups;
		}
	}

	/**
	 * The latest iCount changes, newest first.
	 */
	public StateChange[] GetStateChanges( int iCount )
	{
		StateRegister register = StateRegister.instance;
		synchronized ( register )
		{
			int iSize = Math.max( 0,Math.min( iCount,register.changes.size() ) );
			StateChange[] result = new StateChange[ iSize ];
			for ( int i = 0; i < iSize; i++ )
			{
				result[ i ] = register.changes.get( register.changes.size() - 1 - i );
			}
			return result;
		}
	}
}
