package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static String stackTraceToString(Exception e){
        StringWriter writer = new StringWriter();

        // The printed text includes the cause chain, as printStackTrace writes it.
        e.printStackTrace(new PrintWriter(writer));
        String str = writer.toString();


        return str;
    }

    /**
     * <p>Checks if a String is not empty (""). Returns true if not empty.</p>
     *
     * <pre>
     * CommonUtils.isNotEmpty(null)      = false
     * CommonUtils.isNotEmpty("")        = false
     * CommonUtils.isNotEmpty(" ")       = true
     * CommonUtils.isNotEmpty("bob")     = true
     * CommonUtils.isNotEmpty("  bob  ") = true
     * </pre>
     *
     * @param str  the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null
     */
    public static boolean isNotEmpty(String str) {
        // Whitespace-only strings count as not empty.
        return !(str == null || str.length() == 0);
    }

    /**
     * Checks an email string and returns if it is a valid email
     *
     * @param  to the mail to check, may be empty or null
     * @return <code>true</code> if the String is a valid mail
     */
    public static boolean isValidEmail(String to) {
        if (to == null || to.isEmpty()) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(to);
        return matcher.matches();
    }

    /**
     * Checks a text string and returns if it is empty
     *
     * @param  text the text string to check, may be empty or null
     * @return <code>true</code> if the String is empty or null
     */
    public static boolean isEmpty(String text) {
        // Exact negation of isNotEmpty.
        return text == null || text.isEmpty();
    }
}
