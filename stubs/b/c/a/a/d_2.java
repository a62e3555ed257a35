// Stand-in for the in-app billing inventory (b.c.a.a.d): owned purchases and product details by sku.
// The stand-in store has no product details and sells nothing, so the inventory stays empty.
package b.c.a.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class d_2 {
    private final Map<String, e_2> purchases = new LinkedHashMap<>();
    private final Map<String, g_2> details = new LinkedHashMap<>();

    /** Skus of the owned purchases. */
    public List<String> c() {
        return new ArrayList<>(purchases.keySet());
    }

    /** Skus that have product details. */
    public List<String> f() {
        return new ArrayList<>(details.keySet());
    }

    public e_2 g(String sku) {
        return purchases.get(sku);
    }

    public g_2 h(String sku) {
        return details.get(sku);
    }

    public boolean i(String sku) {
        return details.containsKey(sku);
    }

    /** Takes in the purchases and details of another inventory. */
    public void j(d_2 other) {
        purchases.putAll(other.purchases);
        details.putAll(other.details);
    }
}
