package ch.melvatro.tickingnews.plugin.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One Gson setup for the API, the database and the web layer.
 */
public class GsonUtil {

    /**
     * Dates are written in ISO 8601; any ISO 8601 date is read.
     */
    public static Gson create() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();
    }
}
