package app.common;

import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

/**
 * The call side of the application: the engine's call, charge, local access, P2P, call-back and
 * SMS callbacks that the application passes on, and the calls the account and connectivity
 * controls make on it. AppCommunicationControl implements it.
 */
public interface CallEventListener {

    /**
     * Each constant carries its own id, so reordering the constants does not change what getId
     * reports.
     */
    enum CallState {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int id;

        CallState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The ids are explicit, so they stay fixed when constants are added or reordered.
     */
    enum CallType {
        None(0),
        VoIPOut(1),
        P2PIncoming(2);

        private final int id;

        CallType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The ids are explicit and run 0 to 5 in the order shown. The constant names are used as they
     * stand.
     */
    enum P2PState {
        idle(0),
        incomming(1),
        dialing(2),
        wakingupdevice(3),
        ringing(4),
        connected(5);

        private final int id;

        P2PState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * One recipient of an SMS, as the compose screen's recipient field holds it.
     */
    class SmsRecipient {
        public String displayName;
        public String number;
        public String label;

        public SmsRecipient(String displayName, String number, String label) {
            this.displayName = displayName;
            this.number = number;
            this.label = label;
        }
    }

    /**
     * The engine's length count of an SMS text.
     */
    class SmsInfo {
        /**
         * The four counts of one text as the engine reports them. maxCharacters is the limit that
         * charactersLeft counts down from.
         */
        public int messageCount;
        public int characterCount;
        public int charactersLeft;
        public int maxCharacters;
    }

    interface UdpDisruption {
        int getStartDelay();

        int getDuration();
    }

    class CallDetails {
    }

    /**
     * systemReference comes first in the per-call callbacks and carries the engine's reference for
     * the call or session that the callback concerns.
     */
    void Charge(int systemReference, long setupCharge, long tariff, int tariffInterval);

    void Connected(int systemReference);

    void End(int systemReference, int endCause, String info);

    void IChargeInfoFailed(int systemReference);

    void IChargeInfoSuccess(int systemReference, long setupCharge, long tariff, int tariffInterval);

    void ILocalAccessResultError(int systemReference, ILocalAccess.ELocalAccessResult result, String description);

    void ILocalAccessResultOk(int systemReference, String numberToUse);

    void IP2PCallStatistics(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult result);

    void IP2PEndSession(int systemReference, IP2P.SessionType sessionType, String otherParty, IP2P.SessionResult result, String information);

    void IP2PIncommingSession(int systemReference, IP2P.SessionType sessionType, String otherParty, String otherPartyName, String information);

    void IP2PSessionAccepted(int systemReference, IP2P.SessionType sessionType, String otherParty, String information);

    void IP2PSessionAlerting(int systemReference, IP2P.SessionType sessionType, String otherParty, String information);

    void IP2PSessionError(int systemReference, IP2P.SessionType sessionType, String otherParty, int error, String errorString);

    void IP2PSessionServerInformation(int systemReference, IP2P.SessionType sessionType, String otherParty, String information);

    void IPhone2PhoneControlCallEnd(int systemReference, IPhone2PhoneControl.EndCause cause, IPhone2PhoneControl.EndLocation location);

    void IPhone2PhoneControlCallUpdate(int systemReference, IPhone2PhoneControl.CallInformation information);

    void ISmsResult(int systemReference, ISms.SmsResult result, String resultString);

    void Ringing(int systemReference);

    /**
     * The units are in the parameter names: chargeMicroCents is in millionths of a cent and
     * durationMs is in milliseconds. For example, 1500000 and 65000 are 1.5 cents over 65 seconds.
     * validTotalCharge tells whether the total is to be used.
     */
    void TotalCharge(int systemReference, boolean validTotalCharge, long chargeMicroCents, int durationMs);

    void setCurrentCall(String number, String name);

    void setCallBlocked(boolean blocked);

    void onUserStateChanged();

    void abortAllCalls();
}
