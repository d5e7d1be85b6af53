/*
 * Maps tab fragment types to int codes and back, using a SparseArray filled in the static block. A
 * code absent from it, such as 7, gives null from valueOf.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum TabFragmentType {
    Unknown(-1),
    Call(-2),
    History(1),
    Contacts(2),
    Dialer(3),
    Message(4),
    Settings(5),
    MobileTopUp(6);

    private final int value;
    private static SparseArray<TabFragmentType> map = new SparseArray<TabFragmentType>();
    TabFragmentType(int value) {
        this.value = value;
    }
    
    static
    {
        for (TabFragmentType pageType : TabFragmentType.values())
            map.put(pageType.value,  pageType);
    }
    
    /**
     * Labels are display strings rather than constant names: Call shows as "Dialer", Dialer as
     * "Dialpad" and MobileTopUp as "Top Up". Unknown and null fall back to "Unknown".
     */
    public static String toString(TabFragmentType p) {
    	String name = "Unknown";
    	
    	if (p != null)
	        switch(p)
	        {
				case Call:
					name = "Dialer";
					break;
				case Message:
					name = "Message";
					break;
				case MobileTopUp:
					name = "Top Up";
					break;
	            case Dialer:
	                name = "Dialpad";
	                break;
	            case Contacts:
	                name = "Contacts";
	                break;
	            case History:
	                name = "History";
	                break;
	            case Settings:
	                name = "Settings";
	                break;

	        }
    	return name;
    }
    
    public static TabFragmentType valueOf(int pageType)
    {
        return map.get(pageType);
    }
    public int getValue()
    {
        return value;
    }
}
