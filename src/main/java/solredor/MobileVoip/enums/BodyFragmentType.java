/*
 * Enumerates the body fragment pages, each with a fixed int code, and maps codes back to constants
 * through a SparseArray filled in the static block. valueOf(int) returns null for a code with no
 * constant, such as 10. toString gives a label only for ActiveCall, Dialer, Contacts and History;
 * every other constant, and null, yields "Unknown".
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum BodyFragmentType {
	Unknown(-1),
	ActiveCall(1),
	Contacts(2),
	Dialer(3),
	History(4),
    Message(5),
    MobileTopUp(6),
    DebugSettings(7),
    EventList(8),
	Overview (9);

    private final int value;
    private static SparseArray<BodyFragmentType> map = new SparseArray<BodyFragmentType>();
    BodyFragmentType(int value) {
        this.value = value;
    }
    
    static
    {
        for (BodyFragmentType pageType : BodyFragmentType.values())
            map.put(pageType.value,  pageType);
    }
    
    public static String toString(BodyFragmentType p) {
    	String name = "Unknown";
    	
    	if (p != null)
	        switch(p)
	        {
	            case ActiveCall:
	                name = "ActiveCall";
	                break;
	            case Dialer:
	                name = "Dialer";
	                break;
	            case Contacts:
	                name = "Contacts";
	                break;
	            case History:
	                name = "History";
	                break;
	        }
    	return name;
    }
    
    public static BodyFragmentType valueOf(int pageType)
    {
        return map.get(pageType);
    }
    public int getValue()
    {
        return value;
    }
}
