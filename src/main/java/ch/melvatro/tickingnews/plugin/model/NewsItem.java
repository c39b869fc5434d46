/*
 * Holds one news item both as the API sends it and as it is stored, with Gson filling the
 * package-private fields straight from JSON keys of the same names.
 */
package ch.melvatro.tickingnews.plugin.model;

import java.util.Date;
import java.util.List;

/**
 * Network and database model. The no-argument constructor and plain fields let Gson fill it from
 * JSON.
 */
public class NewsItem {

    String id;

    String title;

    String description;

    String image;

    /**
     * Parsed by the Gson setup of GsonUtil, which reads ISO 8601 date strings.
     */
    Date date;

    /**
     * TickingNewsPluginTest expects news_get to list unread items before read ones.
     */
    boolean read;

    /**
     * Each entry is one source's own title and description of this item; Gson leaves it null when
     * the JSON has no sources key.
     */
    List<NewsAppearance> sources;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public List<NewsAppearance> getSources() {
        return sources;
    }

    public void setSources(List<NewsAppearance> sources) {
        this.sources = sources;
    }
}
