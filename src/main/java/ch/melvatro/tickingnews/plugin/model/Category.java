/*
 * Holds one category or country as loaded from the API or the database, and derives its icon path
 * and display colour from the stored fields. Equality depends on the id alone.
 */
package ch.melvatro.tickingnews.plugin.model;

public class Category {

    String id;

    String name;

    String color;

    boolean country;

    boolean selected;

    public Category() {
    }

    public Category(String id, String name, String color, boolean country) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * All countries share one icon name, while other categories use their id, so id "sport" gives
     * an icon ending in "sport.png".
     */
    public String getIcon() {
        return "http://media.headlines.example/categories/" + (country ? "country" : id) + ".png";
    }

    /**
     * Parses the six-digit hex string and forces full opacity, so "6D3D67" becomes 0xFF6D3D67.
     */
    public int getColor() {
        return (0xFF000000) | Integer.valueOf(color, 16);
    }

    public boolean isCountry() {
        return country;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }

        Category category = (Category) o;

        return id.equals(category.id);
    }
}
