package app.common;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The phone data that the call and message controls use: SIM and network codes, the call log
 * state, pending local-access calls and the local SMS store. PhoneDataController implements it.
 */
public interface PhoneDataSource {

    /**
     * Mobile country code of the SIM, or -1 when it is unknown.
     */
    int getMobileCountryCodeSim();

    /**
     * Mobile network code of the SIM operator, or -1 when it is unknown.
     */
    int getMobileOperatorCode();

    RoamingState getRoamingState();

    void InitCallLogState(boolean force);

    void UpdateLocalAccessCall();

    void insertSms(SmsStorage.SmsMessage sms);

    void updateSmsResult(SmsStorage.SmsMessage sms);

    enum ContactView {
        All,
        Favorites,
        Phone,
        Voip
    }

    enum CallLogResolveState {
        Idle,
        Resolving,
        Resolved
    }

    enum RoamingState {
        no_mobile_network,
        roaming,
        no_valid_Operator,
        not_roaming
    }

    /**
     * One row of the call history: consecutive calls with the same number. date and endDate hold
     * the newest call of the run and startDate the oldest; types maps the position in the run
     * (from 1) to the call type.
     */
    class CallSequence {
        public String name;
        public String number;
        public Calendar date;
        public Calendar startDate;
        public Calendar endDate;
        /**
         * The first call is at position 1, so the keys of types run from 1 to count.
         */
        public int count = 1;
        public long duration;
        /**
         * Raw map: the keys and values are boxed Integers.
         */
        public HashMap types = new HashMap();

        public CallSequence(String name, String number, Calendar date, int type, long duration) {
            this.name = name;
            this.number = number;
            this.date = date;
            // All three dates start as the same Calendar object. Changing it in place changes all
            // three until one of them is reassigned.
            this.startDate = date;
            this.endDate = date;
            this.duration = duration;
            types.put(count, type);
        }
    }
}
