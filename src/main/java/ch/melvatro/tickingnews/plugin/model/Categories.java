/*
 * Keeps a process-wide, in-memory cache of news categories, loaded lazily from the local database
 * or refreshed from the API. Each reader first calls ensureInitialized, which fills the cache from
 * storage while it is still empty. reloadFromInternet stores the fetched categories, rebuilds the
 * cache and only then hands them to the caller. The cache holds three things: a list with top news
 * first, a map from id to category, and the top news entry itself.
 */
package ch.melvatro.tickingnews.plugin.model;

import android.content.Context;

import ch.melvatro.tickingnews.plugin.network.TickingNewsApi;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Categories {

    public static final String ID_TOP_NEWS = "top_news";
    /**
     * Null until the first init. A stored empty list still counts as loaded, so an empty table is
     * not read again.
     */
    private static List<Category> sCategories;
    private static Map<String, Category> sCategoriesMap;
    private static Category sTopNews;

    public static List<Category> getCategories() {
        ensureInitialized();
        return sCategories;
    }

    public static Set<String> getSelectedCategories() {
        Set<String> result = new HashSet<>();
        for (Category category : getCategories()) {
            if (category.isSelected()) {
                result.add(category.getId());
            }
        }
        return result;
    }

    public static List<Category> getCountries() {
        ensureInitialized();
        ArrayList<Category> resultCategories = new ArrayList<>();
        for (Category category : getCategories()) {
            if (category.isCountry()) {
                resultCategories.add(category);
            }
        }
        return resultCategories;
    }

    /**
     * Orders ids by name only, so unlike getCategories the top news entry is not pinned first.
     */
    public static List<String> getCategoriesSorted() {
        ensureInitialized();
        List<Category> cat = new ArrayList<>(getCategories());

        // sort alphabetically
        Collections.sort(cat, new Comparator<Category>() {
            @Override
            public int compare(Category category, Category t1) {
                return category.getName().compareTo(t1.getName());
            }
        });

        ArrayList<String> list = new ArrayList<>(cat.size());

        for (Category category : cat) {
            list.add(category.getId());
        }

        return list;
    }

    /**
     * An unknown or null id falls back to the top news category instead of returning null.
     */
    public static Category getCategory(String id) {
        ensureInitialized();

        Category category = sCategoriesMap.get(id);

        if (category == null) {
            category = getTopNewsCategory();
        }

        return category;
    }

    /**
     * When no loaded category has the top news id, this builds a placeholder with an empty name
     * and a fixed colour on each call, so callers never get null.
     */
    public static Category getTopNewsCategory() {
        ensureInitialized();

        if (sTopNews != null) {
            return sTopNews;
        }

        return new Category(ID_TOP_NEWS, "", "6D3D67", false);
    }

    private static void ensureInitialized() {
        if (sCategories == null) {
            init(TickingNewsDatabase.getCategories());
        }
    }

    /**
     * Fetches the categories, stores them and puts them in the cache before handing them to the
     * callback; a failure goes to the callback alone.
     */
    public static void reloadFromInternet(final Context context, final Callback<List<Category>> callback) {
        TickingNewsApi.getService(context).getCategories(new Callback<List<Category>>() {
            @Override
            public void success(List<Category> categories, Response response) {
                TickingNewsDatabase.replaceCategories(categories);
                // init runs before the callback, so the list the caller receives is already sorted
                // and cached. On failure the cache and the database stay as they were.
                init(categories);
                callback.success(categories, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sorts the given list in place and keeps that same list, so a caller holding it sees the new
     * order.
     */
    private static void init(List<Category> categories) {
        sCategories = categories;

        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category category, Category t1) {
                // always place "top news" on top
                if (category.getId().equals(ID_TOP_NEWS)) {
                    // Two top news entries compare equal. Otherwise top news sorts before
                    // everything, so it precedes even a category named "Alpha".
                    return t1.getId().equals(ID_TOP_NEWS) ? 0 : -1;
                }
                if (t1.getId().equals(ID_TOP_NEWS)) {
                    return 1;
                }
                return category.getName().compareTo(t1.getName());
            }
        });

        sCategoriesMap = new HashMap<>();
        for (Category category : sCategories) {
            sCategoriesMap.put(category.getId(), category);

            // sTopNews is replaced only when the new list contains the top news id. Otherwise the
            // earlier entry is kept.
            if (category.getId().equals(ID_TOP_NEWS)) {
                sTopNews = category;
            }
        }
    }
}
