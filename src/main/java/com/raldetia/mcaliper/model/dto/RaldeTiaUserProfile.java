/*
 * Holds the four profile fields passed to the constructor. With no setters, an instance keeps
 * those values.
 */
package com.raldetia.mcaliper.model.dto;

/**
 * The signed-in user's profile as the server sends it.
 */
public class RaldeTiaUserProfile {

    private long id;
    private String name;
    private String email;
    private String username;

    /**
     * Values are stored as given, including null strings.
     */
    public RaldeTiaUserProfile(long id, String name, String email, String username) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.username = username;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }
}
