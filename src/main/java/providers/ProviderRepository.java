package providers;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;
import solredor.Frynga.R;

/**
 * The providers known without asking the server. RegistrationFragment falls back on it for a wxx
 * product that is not in the received provider list, such as the default product 253 it uses
 * before any provider is picked.
 */
public class ProviderRepository {
    /**
     * Built when the class is first used, so MobileApplication.instance must already be set then,
     * or the constructor fails on getString.
     */
    private static final ProviderRepository instance = new ProviderRepository();

    private final List<ProviderEntry> providers = new ArrayList<ProviderEntry>();

    private ProviderRepository() {
        // The default product is the app's own brand, under its name (app_name)
        providers.add(new ProviderEntry(253, 0, 0, MobileApplication.instance.getString(R.string.app_name)));
    }

    public static ProviderRepository getInstance() {
        return instance;
    }

    /**
     * Returns the live list, not a copy; changes made by a caller change the repository.
     */
    public List<ProviderEntry> getProviders() {
        return providers;
    }
}
