/*
 * Holds a nullable Long id with a plain getter and setter.
 */
package ch.melvatro.tickingnews.plugin.model;

public class BaseIdModel {

    Long id;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
