package solredor.MobileVoip.enums;

import android.util.SparseArray;

/**
 * The screen a push notice opens, carried as the "ViewType" extra of the push. fromInt gives
 * Unknown for a code that is not listed.
 */
public enum PushNotificationViewType {
    Unknown(-1),
    Login(1),
    Register(2),
    TopUp(3),
    Feedback(4),
    Diagnose(5),
    CallerId(6),
    Notibox(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    BuyCredit(11),
    Url(12);

    private final int value;
    /**
     * Keys are the codes, so every code must be unique; with a duplicate the later constant would
     * replace the earlier one.
     */
    private static SparseArray<PushNotificationViewType> map = new SparseArray<PushNotificationViewType>();
    PushNotificationViewType(int value) {
        this.value = value;
    }

    static
    {
        for (PushNotificationViewType viewType : PushNotificationViewType.values())
            map.put(viewType.value, viewType);
    }

    public static PushNotificationViewType fromInt(int viewType)
    {
        // Unknown is in the map as well, so both -1 and any code not listed give Unknown.
        return map.get(viewType, Unknown);
    }
}
