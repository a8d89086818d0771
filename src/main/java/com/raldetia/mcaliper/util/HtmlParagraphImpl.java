package com.raldetia.mcaliper.util;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import java.text.MessageFormat;

/**
 * Contains logic for substitution of message parameters in HTML. It easies their building to be displayed into HTML.
 */
class HtmlParagraphImpl implements HtmlParagraph {

    private Context context;
    private StringBuilder paragraphBuilder = new StringBuilder();

    /**
     * Constructs the html aware logging util.
     * @param context is wrapper around application resources.
     */
    HtmlParagraphImpl(Context context) {
        // The application context keeps no Activity alive, while string and color lookups still
        // work.
        this.context = context.getApplicationContext();
        paragraphBuilder.append("");
    }

    /**
     * Adds text from provided resource id
     *
     * @param stringResourceId that point to the desired text
     * @return itself
     */
    @Override
    public HtmlParagraphImpl addText(@StringRes int stringResourceId) {
        String text = context.getString(stringResourceId);
        return addText(text);
    }

    /**
     * Add text that is a string
     *
     * @param string for appending
     * @return itself
     */
    @Override
    public HtmlParagraphImpl addText(String string) {
        paragraphBuilder.append(string);
        // Every piece ends with a space so consecutive pieces don't run together; the text before
        // </p> keeps that trailing space.
        paragraphBuilder.append(" ");
        return this;
    }


    /**
     * Appends the text from resource and replace all placeholders {} inside with the provided values. The values are
     * shown non-formatted.
     *
     * @param stringResourceId  that point to the desired text
     * @param placeholderValues
     * @return itself
     */
    @Override
    public HtmlParagraphImpl addPlaceholdersText(@StringRes int stringResourceId, String... placeholderValues) {
        // Appends only when at least one value is given and the first one is not Is.empty;
        // otherwise nothing, not even the space, is added.
        if (placeholderValues != null && placeholderValues.length > 0 && !Is.empty(placeholderValues[0])) {
            String textWithPlaceholders = context.getString(stringResourceId);
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in the
            // resource must be doubled; {n} without a value stays as written.
            String formattedText = MessageFormat.format(textWithPlaceholders, placeholderValues);
            paragraphBuilder.append(formattedText);
            paragraphBuilder.append(" ");
        }

        return this;
    }

    @Override
    public HtmlParagraphImpl addBoldPlaceholdersText(@StringRes int stringResourceId, String... placeholderValues) {
        String textWithPlaceholders = context.getString(stringResourceId);
        // placeholderValues must not be null. With two values, "{0} of {1}" becomes "<b>{0}</b> of
        // <b>{1}</b>"; forms like {0,number} are not wrapped.
        for (int i = 0; i < placeholderValues.length; i++){
            String params = "{" + i + "}";
            String replacement = "<b>" + params + "</b>";
            textWithPlaceholders = textWithPlaceholders.replace(params, replacement);
        }
        String formattedText = MessageFormat.format(textWithPlaceholders, placeholderValues);
        paragraphBuilder.append(formattedText);
        paragraphBuilder.append(" ");

        return this;
    }

    /**
     * Appends the text in a big font of the given color.
     *
     * @return the HtmlParagraphImpl item for seamless building of the paragraph.
     */
    @Override
    public HtmlParagraphImpl addAccentText(@ColorRes int colorResource, Object text) {
        // Converts the color resource to an html hex color
        String color = Gui.convertColorToHexString(context.getApplicationContext(), colorResource);
        // The '#' is added here, so the converted color must come without one.
        paragraphBuilder.append("<big><font color='#");
        paragraphBuilder.append(color);
        paragraphBuilder.append("'>");
        paragraphBuilder.append(text);
        paragraphBuilder.append("</font></big>");
        paragraphBuilder.append(" ");

        return this;
    }

    /**
     * Appends the line end to the text
     *
     * @return itself
     */
    @Override
    public HtmlParagraphImpl addLineEnd() {
        // No trailing space is added after the break.
        paragraphBuilder.append("<br/>");

        return this;
    }

    /**
     * @return the paragraph text wrapped in a p element.
     */
    @Override
    public String getText() {
        // The wrapping is added on each call, so the builder stays open for more text afterwards.
        return "<p>" + paragraphBuilder.toString() + "</p>";
    }

    @Override
    public String toString() {
        return getText();
    }
}
