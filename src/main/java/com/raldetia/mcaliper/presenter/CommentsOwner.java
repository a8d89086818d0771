/*
 * Defines how a presenter exposes the free-text comments it holds for reading and writing.
 */
package com.raldetia.mcaliper.presenter;

public interface CommentsOwner {
    void setComments(String comments);
    String getComments();
}
