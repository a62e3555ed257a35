// Stand-in for in-app billing product details (b.c.a.a.g); callers read only the price. The
// stand-in store lists no products, so none is ever made.
package b.c.a.a;

public class g_2 {
    private String price;

    public String a() {
        return price;
    }
}
