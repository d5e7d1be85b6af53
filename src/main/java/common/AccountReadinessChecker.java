package common;

import GarleLin.UserAccount.IUserAccount;

import calllog.AccountReadiness;
import shared.MobileVoip.MobileApplication;

/**
 * The account is ready once the user is logged on.
 */
public class AccountReadinessChecker implements AccountReadiness {

    private final MobileApplication application;

    public AccountReadinessChecker(MobileApplication application) {
        this.application = application;
    }

    @Override
    public boolean isReady() {
        // The listener may not be set yet, and then the account is never ready. Only the LoggedOn
        // state counts.
        return application.userAccountListener != null
                && application.userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn;
    }
}
