package app.text;

public class QueryStrings {

    /**
     * Drops the trailing "&" that each pair of a built query carries, e.g. "app_id=a&call_id=b&"
     * gives "app_id=a&call_id=b". Other text is returned as it is.
     */
    public static String normalize(String query) {
        if (query.endsWith("&")) {
            return query.substring(0, query.length() - 1);
        }
        return query;
    }
}
