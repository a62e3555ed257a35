// Stand-in for the date helper of the app vendor's common library (e.c.a.d.g), which no registry
// serves; callers read only the current month.
package e.c.a.d;

import java.util.Calendar;

public class g_2 {

    /** The current month, 1 (January) to 12 (December). */
    public static int n() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }
}
