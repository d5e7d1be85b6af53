package app.callerid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import GarleLin.UserAccount.UserAccount;
import app.common.AppUserControl;
import support.AppHost;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

/**
 * The caller-ID list's rules: its two placeholder rows, at most five numbers, what a removal
 * saves to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdFragmentTest {

    @Test
    public void fiveNumbersAtMost_andARemovalSavesTheOthersAndDropsTheCallerId() {
        CallerIdScreen s = new CallerIdScreen("cid_list", null);
        AppUserControl account = AppHost.app().userAccountListener;
        // The SMS code check verifies the first number before the list is set, so it shows as the
        // only verified and selected row.
        account.requestSmsVerification("+31612345678");
        AppHost.idle(1000);
        account.requestValidation("+31612345678", "8765");
        AppHost.idle(1000);
        // Five numbers fill the list to its maximum, so Add caller ID should refuse further
        // numbers.
        account.setPhoneNumbers(new UserAccount.PhoneInfo[] { mobile("+31612345678"), mobile("+31612345671"),
                mobile("+31612345672"), mobile("+31612345673"), mobile("+31612345674") }, false);
        AppHost.idle(500);
        s.openList();
        assertEquals(Arrays.asList("Mobile +31612345678 Verified (selected)", "Mobile +31612345671 Not verified",
                "Mobile +31612345672 Not verified", "Mobile +31612345673 Not verified", "Mobile +31612345674 Not verified",
                "No caller ID (anonymous)", "Add caller ID"), s.rows());

        // At the maximum the tap only shows a toast; the entry screen must not open.
        s.tapRow("Add caller ID");
        assertEquals("You have reached the maximum number of caller IDs.\n", CallerIdScreen.toast());
        assertThat(s.screen(), not(containsString("Enter the phone number")));

        // Neither placeholder row opens a context menu, so both give "".
        assertEquals("", s.longPressRow("No caller ID"));
        assertEquals("", s.longPressRow("Add caller ID"));
        assertEquals("Remove call history\n", s.longPressRow("+31612345678"));
        // Removing the selected number moves the selection to the anonymous row and clears the
        // account's caller ID.
        s.pickMenuItem();
        assertEquals(Arrays.asList("Mobile +31612345671 Not verified", "Mobile +31612345672 Not verified",
                "Mobile +31612345673 Not verified", "Mobile +31612345674 Not verified",
                "No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());
        assertEquals(Arrays.asList("+31612345671", "+31612345672", "+31612345673", "+31612345674"), accountNumbers());
        assertEquals("", s.callerId());

        // With four numbers the list is below the maximum again, so Add opens the entry screen.
        s.tapRow("Add caller ID");
        assertThat(s.screen(), containsString("Enter the phone number you want to use as caller ID."));
    }

    private static UserAccount.PhoneInfo mobile(String number) {
        return new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number);
    }

    /**
     * The numbers as the account holds them, in its order.
     */
    private static List<String> accountNumbers() {
        List<String> numbers = new ArrayList<>();
        for (UserAccount.PhoneVerifyInfo info : AppHost.app().userAccountListener.getPhoneNumberInfo().phoneVerifyInfoList) {
            numbers.add(info.phoneInfo.phoneNr);
        }
        return numbers;
    }
}
