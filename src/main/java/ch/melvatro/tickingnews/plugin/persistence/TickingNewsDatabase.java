/*
 * Stores news items and categories in SQLite through one static handle, so init must run before
 * any other method and destroy ends its use. News rows are built from NewsItem objects, and
 * toNewsItem reverses each conversion. The date is stored as epoch milliseconds, the read flag as
 * an integer and the sources list as JSON. Categories are always replaced as a whole and read back
 * as a list for the category cache.
 */
package ch.melvatro.tickingnews.plugin.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import ch.melvatro.tickingnews.plugin.model.Category;
import ch.melvatro.tickingnews.plugin.model.NewsAppearance;
import ch.melvatro.tickingnews.plugin.model.NewsItem;
import ch.melvatro.tickingnews.plugin.util.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TickingNewsDatabase {

    /**
     * Null before init and after destroy. Every method uses it directly.
     */
    private static SQLiteDatabase database;

    public static void init(Context context) {
        TickingNewsDatabaseHelper helper = new TickingNewsDatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Must follow init. Afterwards the handle stays null until init runs again.
     */
    public static void destroy() {
        database.close();
        database = null;
    }

    /**
     * All rows go in one transaction. SQLiteDatabase.insert reports a rejected row, such as one
     * with an id that already exists, by returning -1 rather than throwing. That row is skipped
     * while the others commit.
     */
    public static void insert(Collection<NewsItem> news) {
        try {
            database.beginTransaction();

            Gson gson = GsonUtil.create();
            for (NewsItem newsItem : news) {
                ContentValues values = createContentValues(gson, newsItem);
                database.insert(TickingNewsDatabaseHelper.NEWS_ITEM_TABLE, null, values);
            }

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // This only ends the method. The finally block still calls endTransaction, and because
            // the transaction was not marked successful, the batch is rolled back.
            return;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates the row with the item's id. When no row matches, nothing is written and no row is
     * added.
     */
    public static void save(NewsItem news) {
        Gson gson = GsonUtil.create();
        ContentValues values = createContentValues(gson, news);
        database.update(TickingNewsDatabaseHelper.NEWS_ITEM_TABLE, values, TickingNewsDatabaseHelper.COLUMN_ID + "=?", new String[]{news.getId()});
    }

    /**
     * Unread rows (isRead 0) come before read ones, with the newest first in each group. So an
     * unread item from yesterday precedes a read item from today.
     */
    public static ArrayList<String> getNewsIds() {
        Cursor cursor = database.query(
                TickingNewsDatabaseHelper.NEWS_ITEM_TABLE,
                new String[]{TickingNewsDatabaseHelper.COLUMN_ID},
                null, null, null, null,
                TickingNewsDatabaseHelper.COLUMN_IS_READ + " ASC, " +
                        TickingNewsDatabaseHelper.COLUMN_DATE + " DESC"
        );
        ArrayList<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Returns null when no row has the id. Because the id is the primary key, at most one row can
     * match.
     */
    public static NewsItem getNews(String id) {
        Cursor cursor = database.query(
                TickingNewsDatabaseHelper.NEWS_ITEM_TABLE,
                null, // ALL
                TickingNewsDatabaseHelper.COLUMN_ID + "=?",
                new String[]{id},
                null, null, null);

        NewsItem newsItem = null;
        if (cursor.moveToNext()) {
            newsItem = toNewsItem(cursor);
        }
        cursor.close();
        return newsItem;
    }

    private static NewsItem toNewsItem(Cursor cursor) {
        NewsItem newsItem = new NewsItem();
        newsItem.setId(cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_ID)));
        newsItem.setTitle(cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_TITLE)));
        newsItem.setDescription(cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_DESCRIPTION)));
        newsItem.setImage(cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_IMAGE)));
        // The date column holds epoch milliseconds, as written by createContentValues.
        newsItem.setDate(new Date(cursor.getLong(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_DATE))));
        // The read flag is stored as 1 or 0, so any non-zero value reads as true.
        newsItem.setRead(cursor.getInt(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_IS_READ)) != 0);

        Type type = new TypeToken<List<NewsAppearance>>() {
        }.getType();
        String json = cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_SOURCES));
        // Sources are stored as JSON. A NULL column gives null sources, because Gson returns null
        // for null input.
        List<NewsAppearance> sources = GsonUtil.create().fromJson(json, type);
        newsItem.setSources(sources);

        return newsItem;
    }

    @NonNull
    private static ContentValues createContentValues(Gson gson, NewsItem newsItem) {
        ContentValues values = new ContentValues();
        values.put(TickingNewsDatabaseHelper.COLUMN_ID, newsItem.getId());
        values.put(TickingNewsDatabaseHelper.COLUMN_TITLE, newsItem.getTitle());
        values.put(TickingNewsDatabaseHelper.COLUMN_DESCRIPTION, newsItem.getDescription());
        // getDate must not be null here, since its millisecond value is stored.
        values.put(TickingNewsDatabaseHelper.COLUMN_DATE, newsItem.getDate().getTime());
        values.put(TickingNewsDatabaseHelper.COLUMN_IMAGE, newsItem.getImage());
        // ContentValues keeps the boolean, and SQLite stores it as 1 or 0.
        values.put(TickingNewsDatabaseHelper.COLUMN_IS_READ, newsItem.isRead());
        values.put(TickingNewsDatabaseHelper.COLUMN_SOURCES, gson.toJson(newsItem.getSources()));
        return values;
    }

    public static void deleteAllNews() {
        database.delete(TickingNewsDatabaseHelper.NEWS_ITEM_TABLE, null, null);
    }

    /**
     * Counts the rows with DatabaseUtils.queryNumEntries instead of loading them.
     */
    public static long getNewsCount() {
        return DatabaseUtils.queryNumEntries(database, TickingNewsDatabaseHelper.NEWS_ITEM_TABLE);
    }

    /**
     * Rows come back in no defined order. Categories.init sorts them.
     */
    public static List<Category> getCategories() {
        Cursor cursor = database.query(TickingNewsDatabaseHelper.CATEGORY_TABLE, null, null, null, null, null, null);
        List<Category> categories = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category category = new Category(
                    cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_ID)),
                    cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_NAME)),
                    cursor.getString(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_COLOR)),
                    cursor.getInt(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_COUNTRY)) != 0);
            category.setSelected(cursor.getInt(cursor.getColumnIndex(TickingNewsDatabaseHelper.COLUMN_SELECTED)) != 0);
            categories.add(category);
        }
        cursor.close();
        return categories;
    }

    /**
     * Replaces all stored categories in one transaction.
     */
    public static void replaceCategories(Collection<Category> categories) {
        try {
            database.beginTransaction();
            // The delete runs inside the same transaction, so an exception midway leaves the old
            // categories in place.
            database.delete(TickingNewsDatabaseHelper.CATEGORY_TABLE, null, null);
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put(TickingNewsDatabaseHelper.COLUMN_ID, category.getId());
                values.put(TickingNewsDatabaseHelper.COLUMN_NAME, category.getName());
                // The colour is kept as six hex digits, as the API sends it.
                values.put(TickingNewsDatabaseHelper.COLUMN_COLOR, String.format("%06X", category.getColor() & 0xFFFFFF));
                values.put(TickingNewsDatabaseHelper.COLUMN_SELECTED, category.isSelected());
                values.put(TickingNewsDatabaseHelper.COLUMN_COUNTRY, category.isCountry());
                database.insert(TickingNewsDatabaseHelper.CATEGORY_TABLE, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
