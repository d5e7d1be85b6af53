/*
 * Pairs each call detail page with an int code and looks codes up through a SparseArray built in
 * the static block. valueOf(-1) gives Unknown and valueOf(2) gives null. toString names ActiveCall
 * and CallBack and returns "Unknown" for anything else.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum CallDetailType {
	Unknown(-1),
	ActiveCall(0),
	CallBack(1);

    private final int value;
    private static SparseArray<CallDetailType> map = new SparseArray<CallDetailType>();
    CallDetailType(int value) {
        this.value = value;
    }
    
    static
    {
        for (CallDetailType pageType : CallDetailType.values())
            map.put(pageType.value,  pageType);
    }
    
    public static String toString(CallDetailType p) {
    	String name = "Unknown";
    	
    	if (p != null)
	        switch(p)
	        {
	            case ActiveCall:
	                name = "ActiveCall";
	                break;
	            case CallBack:
	                name = "CallBack";
	                break;
	        }
    	return name;
    }
    
    public static CallDetailType valueOf(int pageType)
    {
        return map.get(pageType);
    }
    public int getValue()
    {
        return value;
    }
}
