/*
 * Checks how Categories fetches category data from the API, keeps it in a static cache and in a
 * table, and serves it again once the cache is cleared. TestApi.start queues two responses, the
 * JSON list and then a 500 error, so the first reload succeeds and the second fails. reload starts
 * the asynchronous fetch and runs the main looper until either callback fires, and clearing the
 * static sCategories field empties the cache as a new process would.
 */
package ch.melvatro.tickingnews.plugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ch.melvatro.tickingnews.plugin.TestApi;

import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private static final String JSON = "[{\"id\":\"ch\",\"name\":\"Switzerland\",\"color\":\"FF0000\",\"country\":true},"
            + "{\"id\":\"top_news\",\"name\":\"Top News\",\"color\":\"6D3D67\"},"
            + "{\"id\":\"sport\",\"name\":\"Sport\",\"color\":\"00A000\",\"selected\":true}]";

    private List<Category> loaded;
    /**
     * reload resets loaded but not error; error is only checked after the one failing reload.
     */
    private RetrofitError error;

    private void reload() throws Exception {
        loaded = null;
        Categories.reloadFromInternet(RuntimeEnvironment.getApplication(), new Callback<List<Category>>() {
            @Override
            public void success(List<Category> categories, Response response) {
                loaded = categories;
            }

            @Override
            public void failure(RetrofitError e) {
                error = e;
            }
        });
        // The callbacks arrive on the main looper, so the test must run it; idleUntil gives up
        // after ten seconds.
        TestApi.idleUntil(() -> loaded != null || error != null);
    }

    private static List<String> ids(List<Category> categories) {
        String[] ids = new String[categories.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = categories.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void reloadKeepsCategoriesInCacheAndTable() throws Exception {
        MockWebServer server = TestApi.start(JSON, null);
        // With the cache cleared and no rows stored yet, getCategories answers an empty list.
        TestApi.clearStatic(Categories.class, "sCategories");
        assertEquals(Collections.emptyList(), Categories.getCategories());

        reload();
        // The reload asked the configured endpoint for the path /v1/categories.
        assertEquals("/v1/categories", server.takeRequest().getPath());
        assertSame(loaded, Categories.getCategories());
        // top_news leads the loaded list though the JSON has it second, and getCategoriesSorted
        // gives its own order of ids.
        assertEquals(Arrays.asList("top_news", "sport", "ch"), ids(loaded));
        assertEquals(Arrays.asList("sport", "ch", "top_news"), Categories.getCategoriesSorted());
        assertEquals(Arrays.asList("ch"), ids(Categories.getCountries()));
        assertEquals(Collections.singleton("sport"), Categories.getSelectedCategories());
        // An unknown id falls back to the first category, top_news.
        assertSame(loaded.get(0), Categories.getCategory("unknown"));
        // The six-digit hex color gains full alpha: 6D3D67 reads as 0xFF6D3D67.
        assertEquals(0xFF6D3D67, Categories.getTopNewsCategory().getColor());
        assertEquals("http://media.headlines.example/categories/country.png", loaded.get(2).getIcon());

        // A new process starts with an empty cache and reads the table.
        TestApi.clearStatic(Categories.class, "sCategories");
        // After the cache is cleared, the same order, selection and colors come back from the
        // table.
        assertEquals(Arrays.asList("top_news", "sport", "ch"), ids(Categories.getCategories()));
        assertEquals(Collections.singleton("sport"), Categories.getSelectedCategories());
        assertEquals(0xFF00A000, Categories.getCategory("sport").getColor());

        // A failed reload goes to the callback and keeps the cache.
        reload();
        assertNotNull(error);
        // The failed reload reports through failure and leaves all three cached categories in
        // place.
        assertEquals(3, Categories.getCategories().size());
        server.shutdown();
    }
}
