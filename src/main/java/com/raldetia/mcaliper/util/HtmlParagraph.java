package com.raldetia.mcaliper.util;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

/**
 * Contains logic for substitution of message parameters in HTML. It easies their building to be displayed into HTML.
 */
public interface HtmlParagraph {

    /**
     * Adds text from provided resource id
     *
     * @param stringResourceId that point to the desired text
     * @return itself
     */
    HtmlParagraph addText(@StringRes int stringResourceId);

    /**
     * Add text that is a string
     *
     * @param string for appending
     * @return itself
     */
    HtmlParagraph addText(String string);

    /**
     * Appends the text from resource and replace all placeholders {} inside with the provided values. The values are
     * shown non-formatted.
     *
     * @param stringResourceId that point to the desired text
     * @param placeholderValues
     * @return itself
     */
    HtmlParagraph addPlaceholdersText(@StringRes int stringResourceId, String... placeholderValues);

    /**
     * HtmlParagraphImpl wraps each {n} in <i> tags before substituting, and appends even when no
     * values are given.
     */
    HtmlParagraph addBoldPlaceholdersText(@StringRes int stringResourceId, String... placeholderValues);

    /**
     * Appends the provided value as accented text in the given color.
     *
     * @param color             resource of the color used for the accent text
     * @param placeholderValues
     * @return itself
     */
    HtmlParagraph addAccentText(@ColorRes int color, Object placeholderValues);

    /**
     * Appends the line end to the text
     *
     * @return itself
     */
    HtmlParagraph addLineEnd();

    /**
     * HtmlParagraphImpl returns the accumulated text wrapped in a p element.
     */
    String getText();

    /**
     * HtmlParagraphImpl returns the same text as getText().
     */
    String toString();
}
