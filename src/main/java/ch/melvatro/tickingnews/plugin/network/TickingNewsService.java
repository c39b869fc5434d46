/*
 * Declares the Retrofit endpoints for news, categories, countries, and the user's category and
 * source settings.
 */
package ch.melvatro.tickingnews.plugin.network;

import ch.melvatro.tickingnews.plugin.model.Category;
import ch.melvatro.tickingnews.plugin.model.NewsItem;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public interface TickingNewsService {

    /**
     * Methods with a return type run on the calling thread and block until the response arrives.
     * Methods taking a Callback return at once and deliver the result through it.
     */
    @GET("/v1/news")
    List<NewsItem> getNews();

    @GET("/v1/categories")
    List<Category> getCategories();

    @GET("/v1/categories")
    void getCategories(Callback<List<Category>> callback);

    @GET("/v1/countries")
    void getCountries(Callback<List<Category>> callback);

    @GET("/v1/settings/categories")
    List<Category> getSettingCategories();

    @GET("/v1/settings/sources")
    List<Category> getSettingSources();

    /**
     * Sends one form-encoded field whose value is the comma-separated list of ids.
     */
    @FormUrlEncoded
    @POST("/v1/settings/categories")
    Response setSettingCategories(@Field("categories") String commaSeparatedCategories);

    @FormUrlEncoded
    @POST("/v1/settings/sources")
    Response setSettingSources(@Field("sources") String commaSeparatedSources);
}
