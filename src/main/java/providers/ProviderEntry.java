package providers;

/**
 * One row of the local provider table: the wxx product number and the brand, product and label
 * that belong to it.
 */
public class ProviderEntry {
    private final int wxxProduct;
    private final int brand;
    private final int product;
    private final String label;

    /**
     * All fields are final and only have getters, so an entry never changes after construction.
     */
    public ProviderEntry(int wxxProduct, int brand, int product, String label) {
        this.wxxProduct = wxxProduct;
        this.brand = brand;
        this.product = product;
        this.label = label;
    }

    public int getWxxProduct() {
        return wxxProduct;
    }

    public int getBrand() {
        return brand;
    }

    public int getProduct() {
        return product;
    }

    public String getLabel() {
        return label;
    }
}
