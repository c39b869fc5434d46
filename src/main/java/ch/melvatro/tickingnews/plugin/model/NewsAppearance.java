package ch.melvatro.tickingnews.plugin.model;

/**
 * How one source presents a news item. Network model filled by Gson.
 */
public class NewsAppearance {

    String title;

    String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
