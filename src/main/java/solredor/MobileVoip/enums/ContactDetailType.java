/*
 * Pairs the contact detail pages with int codes and resolves a code back to its constant through a
 * SparseArray filled in the static block. An unmapped code such as 5 resolves to null. toString
 * labels Contact and History and returns "Unknown" for Unknown or null.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum ContactDetailType {
	Unknown(-1),
	Contact(0),
	History(1);

    private final int value;
    private static SparseArray<ContactDetailType> map = new SparseArray<ContactDetailType>();
    ContactDetailType(int value) {
        this.value = value;
    }
    
    static
    {
        for (ContactDetailType pageType : ContactDetailType.values())
            map.put(pageType.value,  pageType);
    }
    
    public static String toString(ContactDetailType p) {
    	String name = "Unknown";
    	
    	if (p != null)
	        switch(p)
	        {
	            case Contact:
	                name = "Contact";
	                break;
	            case History:
	                name = "History";
	                break;
	        }
    	return name;
    }
    
    public static ContactDetailType valueOf(int pageType)
    {
        return map.get(pageType);
    }
    public int getValue()
    {
        return value;
    }
}
