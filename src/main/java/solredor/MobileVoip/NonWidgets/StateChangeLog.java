package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import android.app.ListActivity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

public class StateChangeLog extends ListActivity {

	private ArrayList stateChanges;
	Handler handler = new Handler();

	/**
	 * Load the log of state changes.
	 * 
	 * @param nLog Log for which one wants to load the state changes
	 * @return The list of changes
	 */
	public ArrayList loadStateChanges(int nLog) {
		// The global lock is held while the state view is read, and finally releases it even when
		// the read throws, so no waiting thread stays blocked.
		CLock.getInstance().myLock();
		try {
			StateView.StateChange[] changes = StateView.instance.GetStateChanges(nLog);
			// Copied into a new list because Arrays.asList gives a fixed-size view of the array.
			stateChanges = new ArrayList(Arrays.asList(changes));
		} finally {
			CLock.getInstance().myUnlock();
		}
		return stateChanges;
	}
}
