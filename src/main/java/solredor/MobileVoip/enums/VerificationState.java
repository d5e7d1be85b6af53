/*
 * Lists the caller-ID verification steps with int codes 0 to 3, plus -1 for unknown, and resolves
 * codes back to constants through a SparseArray filled in the static block. valueOf returns null
 * for any other code, such as 4.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum VerificationState {
    unknown(-1),
    addCallerId(0),
    verificationSelectMethod(1),
    verificationEnterCode(2),
    verificationAutoVerify(3);
    private final int value;
    private static SparseArray<VerificationState> map = new SparseArray<VerificationState>();
    VerificationState(int value) {
        this.value = value;
    }
    
    static
    {
        for (VerificationState pageType : VerificationState.values())
            map.put(pageType.value,  pageType);
    }
    
    /**
     * Returns the constant name with its first letter capitalised, so addCallerId gives
     * "AddCallerId". The unknown constant and null both give "Unknown".
     */
    public static String toString(VerificationState p) {
    	String name = "Unknown";
    	
    	if (p != null)
	        switch(p)
	        {
	            case addCallerId:
	                name = "AddCallerId";
	                break;
	            case verificationSelectMethod:
	                name = "VerificationSelectMethod";
	                break;
	            case verificationEnterCode:
	                name = "VerificationEnterCode";
	                break;
	            case verificationAutoVerify:
	                name = "VerificationAutoVerify";
	                break;
	        }
    	return name;
    }
    
    public static VerificationState valueOf(int pageType)
    {
        return map.get(pageType);
    }
    public int getValue()
    {
        return value;
    }
}
