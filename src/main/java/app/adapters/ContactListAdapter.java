/*
 * Backs both contact lists and the dialer's predictive list, and serves as a SectionIndexer for
 * fast scrolling. The constructor may sort the contacts, then walks them once to fill two maps
 * keyed by list position. sectionLabels marks where a visible heading starts, and sectionLetters
 * holds the index entry of each row that has one. These are flattened into the parallel arrays
 * sectionTitles and sectionPositions. getView picks a binder by layout: contact rows get name,
 * photo and heading, while predictive rows get name, first number, photo and a last-call label. A
 * photo, once loaded, is kept on the Contact so later binds skip the load.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.common.PhoneDataSource.ContactView;
import app.contacts.Contact;
import app.net.ContactProvider;

@SuppressWarnings({"unchecked"})
public class ContactListAdapter extends ArrayAdapter implements SectionIndexer
{
    private Context context;
    private int layoutRes;
    private List items;
    // mode decides how favorites are indexed. In Favorites mode they get letters like any contact.
    // In other modes only the first favorite gets a single favorites heading.
    private ContactView mode;

    // LinkedHashMap keeps insertion order, which here is ascending position order. That keeps the
    // arrays built from it sorted and aligned, and getSectionForPosition relies on that order.
    private HashMap sectionLabels = new LinkedHashMap(),
        sectionLetters = new LinkedHashMap();
    private String[] sectionTitles;
    // The list position where each section of sectionTitles starts, in the same order.
    private Integer[] sectionPositions;

    public ContactListAdapter(ContactView mode, Context context, int layoutRes, List items, boolean useSorter)
    {
        super(context, layoutRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        this.mode = mode;

        // Sorts the given list in place, so the caller's list is reordered too; the contacts must
        // be mutually comparable.
        if (useSorter)
            Collections.sort(this.items);

        String previousLetter = null;
        // Stays true until the first favorite has received its heading in a non-Favorites mode.
        boolean bFavDisplayed = true;

        int index = 0;
        for (Object o : items)
        {
            Contact c =  (Contact)o;

            if (!c.isFavorite())
            {
                // Unnamed contacts get no entry in either map but still advance index, so they
                // fall into the section before them.
                if (c.getName() == null || c.getName().isEmpty())
                {
                    index++;
                    continue;
                }

                // The name is non-empty here, since empty names were skipped above.
                String firstLetter = c.getName().substring(0, 1);

                // Create index for the first letter if needed
                if (previousLetter == null || previousLetter.compareToIgnoreCase(firstLetter) != 0)
                {
                    // The label keeps the letter exactly as first seen in its run; it is
                    // upper-cased only when displayed.
                    previousLetter = firstLetter;

                    sectionLabels.put(index, previousLetter);
                }

                // Every named row gets an entry here, not only section starts, so titles repeat.
                // For names Alpha, apex, Beta the labels are {0:A, 2:B} and the letters {0:A, 1:A,
                // 2:B}. The case-insensitive compare keeps apex under A.
                sectionLetters.put(index, previousLetter.toUpperCase());
            }
            else if (bFavDisplayed)
            {
                switch (this.mode)
                {
                    // In Favorites mode a favorite is indexed by its first letter exactly as a
                    // non-favorite would be, sharing previousLetter with the rest of the walk.
                    case Favorites:
                        if (c.getName() != null && !c.getName().isEmpty())
                        {
                            String _firstLetter = c.getName().substring(0, 1);

                            // Create index for the first letter if needed
                            if (previousLetter == null || previousLetter.compareToIgnoreCase(_firstLetter) != 0)
                            {
                                previousLetter = _firstLetter;

                                sectionLabels.put(index, previousLetter);
                            }

                            sectionLetters.put(index, previousLetter.toUpperCase());
                        }
                        break;
                    default:
                        // Only the first favorite met gets the favorites heading, with an empty
                        // index title. bFavDisplayed then turns false, so later favorites add no
                        // entries and fall under that heading.
                        sectionLabels.put(index, getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));

                        sectionLetters.put(index, "");
                        bFavDisplayed = false;
                        break;
                }
            }
            index++;
        }

        // Both arrays come from the same map in the same order, so sectionTitles[i] belongs to the
        // run starting at sectionPositions[i].
        sectionTitles = new String[sectionLetters.size()];
        sectionLetters.values().toArray(sectionTitles);
        sectionPositions = new Integer[sectionLetters.size()];
        sectionLetters.keySet().toArray(sectionPositions);
    }

    private void bindContactRow(View view, int position)
    {
        // The provider supplies a photo by contact id whenever the Contact has no small photo
        // cached yet.
        ContactProvider cp = ContactProvider.getInstance();

        TextView nameLabel = (TextView) view.findViewById(R.id.TextViewContactName);
        TextView indexLetter = (TextView)view.findViewById(R.id.TextViewContactIndexLetter);
        ImageView avatar = (ImageView)view.findViewById(R.id.ImageContactAvatar);
        View line = (View)view.findViewById(R.id.ContactLine);
        ImageView bmpImageFavorite = (ImageView)view.findViewById(R.id.ImageFavorite);

        Contact contact = this.getItem(position);
        if (contact != null)
        {
            nameLabel.setText(contact.getName());

            switch (mode)
            {
                case Favorites:
                    avatar.setVisibility(View.VISIBLE);

                    // A loaded bitmap is stored on the Contact, so the provider is only asked
                    // until a photo is found; contacts with no photo are asked again on every
                    // bind.
                    if (!contact.hasSmallPhoto())
                    {
                        Bitmap bitmap = cp.loadPhoto(contact.getId());
                        if (bitmap != null)
                        {
                            avatar.clearColorFilter();
                            avatar.setImageBitmap(bitmap);
                            contact.setSmallPhoto(bitmap);
                        }
                        else
                        {
                            avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            // The placeholder is tinted. The real-photo branches clear the filter
                            // because a recycled row may still carry this tint.
                            avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                        }
                    }
                    else
                    {
                        avatar.clearColorFilter();
                        avatar.setImageBitmap(contact.getSmallPhoto());
                    }

                    // A heading appears only on the row where a label starts; every other row
                    // hides both the letter and the divider line.
                    if (sectionLabels.containsKey(position) && (sectionLabels.get(position) != null))
                    {
                        indexLetter.setVisibility(View.VISIBLE);
                        line.setVisibility(View.VISIBLE);
                        indexLetter.setText(((String)sectionLabels.get(position)).toUpperCase());
                    }
                    else
                    {
                        indexLetter.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (!contact.hasSmallPhoto())
                    {
                        Bitmap bitmap = cp.loadPhoto(contact.getId());
                        if (bitmap != null)
                        {
                            avatar.clearColorFilter();
                            avatar.setImageBitmap(bitmap);
                            contact.setSmallPhoto(bitmap);
                        }
                        else
                        {
                            avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                        }
                    }
                    else
                    {
                        avatar.clearColorFilter();
                        avatar.setImageBitmap(contact.getSmallPhoto());
                    }

                    avatar.setVisibility(View.VISIBLE);

                    if (sectionLabels.containsKey(position) && (sectionLabels.get(position) != null))
                    {
                        // The favorites heading is recognised by containing the favorites string.
                        // That row shows the star icon in place of a letter and divider.
                        if (((String) sectionLabels.get(position)).contains(getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites)))
                        {
                            line.setVisibility(View.GONE);
                            bmpImageFavorite.setVisibility(View.VISIBLE);
                            indexLetter.setVisibility(View.GONE);
                        }
                        else
                        {
                            indexLetter.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                            bmpImageFavorite.setVisibility(View.GONE);

                            indexLetter.setText(((String) sectionLabels.get(position)).toUpperCase());
                        }
                    }
                    else
                    {
                        // All three heading views are hidden so that a recycled row loses any
                        // heading it had before.
                        indexLetter.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                        bmpImageFavorite.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    private void bindPredictiveRow(View view, int position)
    {
        ContactProvider cp = ContactProvider.getInstance();

        TextView nameLabel = (TextView) view.findViewById(R.id.TextViewContactName);
        ImageView avatar = (ImageView)view.findViewById(R.id.ImageContactAvatar);
        TextView numberLabel = (TextView) view.findViewById(R.id.TextViewPhoneNumber);

        // Only the predictive dialer layout has a last-call view; for any other layout the label
        // stays null and is skipped below.
        TextView lastCallLabel = layoutRes == R.layout.listview_row_dialer_predictivecontact_item ? (TextView) view.findViewById(R.id.LastCall) :
            null;


        Contact contact = getItem(position);
        if (contact != null)
        {
            nameLabel.setText(contact.getName());

            if (numberLabel != null)
            {
                ArrayList<String> numbers = contact.getNumbers();
                // Only the first of the contact's numbers is shown, and only when it has at least
                // one.
                if (numbers.size() > 0)
                {
                    numberLabel.setText(numbers.get(0));
                }
            }

            // Same cached-photo flow as in bindContactRow, including the tint reset for recycled
            // rows.
            if (!contact.hasSmallPhoto())
            {
                Bitmap bitmap = cp.loadPhoto(contact.getId());
                if (bitmap != null)
                {
                    avatar.clearColorFilter();
                    avatar.setImageBitmap(bitmap);
                    contact.setSmallPhoto(bitmap);
                }
                else
                {
                    avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                    avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                }
            }
            else
            {
                avatar.clearColorFilter();
                avatar.setImageBitmap(contact.getSmallPhoto());
            }

            avatar.setVisibility(View.VISIBLE);

            if (lastCallLabel != null)
            {
                // Visibility follows hasLastCall alone; the text is set only when getLastCall is
                // non-null.
                if (contact.hasLastCall())
                {
                    if (contact.getLastCall() != null)
                    {
                        try
                        {
                            // Tablets, per the isTablet resource, show the last-call text itself,
                            // while other devices show a fixed caption. If the resource lookup
                            // throws, the fixed caption is used.
                            if (getContext().getResources().getBoolean(R.bool.isTablet))
                            {
                                lastCallLabel.setText(contact.getLastCall());
                            }
                            else
                            {
                                lastCallLabel.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
                            }
                        }
                        catch (Exception ex)
                        {
                            lastCallLabel.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
                        }
                    }

                    lastCallLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    lastCallLabel.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public int getCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }


    // Rows without an entry of their own (unnamed contacts, later favorites) belong to the section
    // before them.
    @Override
    public int getPositionForSection(int index)
    {
        if (sectionPositions.length == 0)
            return 0;

        // The index is clamped into range. With three sections, a request for section 5 returns
        // sectionPositions[2] and -1 returns sectionPositions[0].
        return sectionPositions[Math.max(0, Math.min(index, sectionPositions.length - 1))];
    }


    @Override
    public int getSectionForPosition(int index)
    {
        int section = 0;
        // A linear scan for the last section that starts at or before index. With positions {0, 2,
        // 5}, index 4 stops at section 1. Empty arrays and positions before the first start both
        // give 0.
        while (section + 1 < sectionPositions.length && sectionPositions[section + 1] <= index)
            section++;

        return section;
    }


    @Override
    public Object[] getSections()
    {
        // Titles may repeat a letter, since each named row has its own entry.
        return sectionTitles;
    }


    public ContactView getMode()
    {
        return mode;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // With an empty list, the given convertView is returned unchanged, possibly null.
        if (getCount() > 0)
        {
            if (view == null)
            {
                final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(layoutRes, parent, false);
            }

            // The inflated layout decides the binder: only the contact-list layout has the
            // index-letter view.
            if (view.findViewById(R.id.TextViewContactIndexLetter) != null)
            {
                bindContactRow(view, position);
            }
            else
            {
                bindPredictiveRow(view, position);
            }
        }

        return view;
    }

    @Override
    public Contact getItem(int position)
    {
        // A null list yields null here, while getCount reports 0 for the same case.
        if (null == items)
        {
            return null;
        }

        return (Contact)items.get(position);
    }
}
