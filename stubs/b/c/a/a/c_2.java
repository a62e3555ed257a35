// Stand-in for the in-app billing result (b.c.a.a.c): a response code (0 = success) and a message.
package b.c.a.a;

public class c_2 {
    private final int response;
    private final String message;

    public c_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String a() {
        return message;
    }

    public int b() {
        return response;
    }

    public boolean c() {
        return !d();
    }

    public boolean d() {
        return response == b_2.RESULT_OK;
    }
}
