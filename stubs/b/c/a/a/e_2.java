// Stand-in for an in-app billing purchase (b.c.a.a.e): item type ("inapp" or "subs"), receipt
// json, signature and sku. The stand-in helper sells nothing, so it makes none.
package b.c.a.a;

public class e_2 {
    private final String itemType;
    private final String sku;
    private final String json;

    public e_2(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
        this.json = "{\"productId\":\"" + sku + "\"}";
    }

    public String a() {
        return itemType;
    }

    public String b() {
        return json;
    }

    public String c() {
        return "";
    }

    public String d() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + json;
    }
}
