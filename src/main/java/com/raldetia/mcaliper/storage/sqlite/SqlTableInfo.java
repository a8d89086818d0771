/*
 * Holds a table name and its creation SQL, stored as given with no validation and exposed only
 * through getters.
 */
package com.raldetia.mcaliper.storage.sqlite;

public class SqlTableInfo {
    private String name;
    private String creationQuery;

    public SqlTableInfo(String name, String creationQuery) {
        this.name = name;
        this.creationQuery = creationQuery;
    }

    public String getName() {
        return name;
    }

    public String getCreationQuery() {
        return creationQuery;
    }
}
