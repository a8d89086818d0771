/*
 * Lists the drawing element kinds and the key each one writes in the "type" JSON field; TRIANGLE
 * uses the key "arrow".
 */
package com.raldetia.mcaliper.model.dto;

public enum ElementType {
    CIRCLE("circle"),
    LINE("line"),
    ARC("arc"),
    TRIANGLE("arrow"),
    STAMP("stamp");

    private String jsonKey;

    /**
     * Scans the values in declaration order; an unknown or null key returns null.
     */
    public static ElementType getByJsonKey(String jsonKey) {
        for (ElementType e : ElementType.values()) {
            if (e.getJsonKey().equals(jsonKey))
                return e;
        }
        return null;
    }

    ElementType(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String getJsonKey() {
        return jsonKey;
    }
}
