package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.common.AppSettingsStore.Country;

import shared.MobileVoip.MobileApplication;

/**
 * Country field of the registration form: typing shows the countries whose name starts with the
 * text, and a picked country becomes a token.
 */
public class CountryTextView extends TokenCompleteTextView<Country> {

    /**
     * Each constructor loads the countries, because any of them can be used to inflate the view.
     */
    public CountryTextView(Context context) {
        super(context);
        setCountries();
    }

    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCountries();
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCountries();
    }

    private void setCountries() {
        List<Country> countries = new ArrayList<Country>();
        // When the application or its config storage is not ready yet, the list stays empty, and
        // this class never fills it later.
        if (MobileApplication.instance != null && MobileApplication.instance.configStorage != null) {
            countries.addAll(MobileApplication.instance.configStorage.getCountries());
        }
        setAdapter(new FilteredArrayAdapter<Country>(getContext(), android.R.layout.simple_dropdown_item_1line, countries) {
            @Override
            protected boolean keepObject(Country country, String mask) {
                // A case-insensitive prefix match: "ger" matches "Germany" but not "Algeria".
                // Locale.US keeps case folding independent of the device language.
                return country.name.toLowerCase(Locale.US).startsWith(mask.toLowerCase(Locale.US));
            }
        });
    }

    /**
     * Shows the typed text and the tokens again after a change.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected View getViewForObject(Country country) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These are raw pixels, not dp.
        view.setPadding(8, 4, 8, 4);
        view.setText(country.name);
        return view;
    }

    /**
     * Text that matches no country gives no token.
     */
    @Override
    protected Country defaultObject(String completionText) {
        return null;
    }
}
