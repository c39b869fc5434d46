/*
 * Creates and versions the SQLite schema for news items and categories, each keyed by a text id.
 * SQLiteOpenHelper calls onCreate for a new database. It calls onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION.
 */
package ch.melvatro.tickingnews.plugin.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TickingNewsDatabaseHelper extends SQLiteOpenHelper {

    public static final String NEWS_ITEM_TABLE = "NewsItem";
    public static final String CATEGORY_TABLE = "Category";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_IS_READ = "isRead";
    public static final String COLUMN_SOURCES = "sources";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_SELECTED = "selected";
    public static final String COLUMN_COUNTRY = "country";

    public static final String DATABASE_NAME = "TICKINGNews.db";
    /**
     * Changing this number makes devices holding an older or newer database run onUpgrade or
     * onDowngrade.
     */
    public static final int DATABASE_VERSION = 1;

    public TickingNewsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements use IF NOT EXISTS, so onCreate can run again from onUpgrade without
        // failing on a table that is still there.
        final String SQL_CREATE_NEWSITEM_TABLE = "CREATE TABLE IF NOT EXISTS `NewsItem`(`id` TEXT, `title` TEXT, `description` TEXT, `image` TEXT, `date` INTEGER, `isRead` INTEGER, `sources` TEXT, PRIMARY KEY(`id`));";
        final String SQL_CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS `Category`(`id` TEXT, `name` TEXT, `color` TEXT, `selected` INTEGER, `country` INTEGER, PRIMARY KEY(`id`));";

        db.execSQL(SQL_CREATE_NEWSITEM_TABLE);
        db.execSQL(SQL_CREATE_CATEGORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the news table is dropped. The category table and its rows survive, and its
        // existing schema stays because onCreate skips tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + NEWS_ITEM_TABLE + ";");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same path: stored news are discarded and the news table is
        // rebuilt.
        onUpgrade(db, oldVersion, newVersion);
    }
}
