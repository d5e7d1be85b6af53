/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Overview;

import java.util.Date;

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

	public Group[] GetGroups()
	{
		return new Group[ 0 ];
	}

	public StateChange[] GetStateChanges( int iCount )
	{
		return new StateChange[ 0 ];
	}
}
