package app.net;

/**
 * One number row of the contact details screen: the number and its label (home, mobile, ...).
 */
public class ContactDetailItem
{
    /**
     * Both fields are set as given. Null is not checked.
     */
    public String number;
    public String label;

    public ContactDetailItem(String number, String label)
    {
        this.number = number;
        this.label = label;
    }
}
