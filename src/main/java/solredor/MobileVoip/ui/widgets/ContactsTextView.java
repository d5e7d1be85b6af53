package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tokenautocomplete.TokenCompleteTextView;

import solredor.Frynga.R;

import app.common.CallEventListener;

/**
 * Recipient field of the compose screen: each chosen or typed recipient becomes a token showing
 * the contact's name, or the number when there is no name.
 */
public class ContactsTextView extends TokenCompleteTextView<CallEventListener.SmsRecipient>
{
    public ContactsTextView(Context context)
    {
        super(context);
    }

    public ContactsTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(CallEventListener.SmsRecipient contact)
    {
        TextView token = new TextView(getContext());
        // The dimension resource is already converted to pixels.
        int padding = getResources().getDimensionPixelSize(R.dimen.contacts_token_padding);

        // An empty name falls back to the number, so a recipient without a name still shows
        // something.
        if (contact.displayName != null && !contact.displayName.isEmpty())
        {
            token.setText(contact.displayName);
        }
        else
        {
            token.setText(contact.number);
        }

        token.setPadding(padding, padding, padding, padding);
        token.setTextColor(ContextCompat.getColor(getContext(), R.color.ContactsTokenText));
        token.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ContactsTokenBackground));

        return token;
    }

    /**
     * A typed text that was not picked from the suggestions is taken as a number.
     */
    @Override
    protected CallEventListener.SmsRecipient defaultObject(String completionText)
    {
        // Surrounding spaces are dropped, so a text of only spaces counts as empty.
        String number = completionText.trim();

        if (number.isEmpty())
        {
            // Blank text makes no recipient.
            return null;
        }

        return new CallEventListener.SmsRecipient(number, number, null);
    }
}
