/*
 * Reads feature flags from string resources: each flag id names a string resource, and the flag is
 * on only when that string equals "true", ignoring case.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;

public class ResourceFlagReader implements FeatureFlags
{
    private Context context;

    public ResourceFlagReader(Context c)
    {
        context = c;
    }

    @Override
    public boolean isEnabled(FeatureId id)
    {
        Resources r = context.getResources();

        String defaultValue = r.getString(id.getResourceId());

        return (defaultValue.compareToIgnoreCase("true") == 0);
    }
}
