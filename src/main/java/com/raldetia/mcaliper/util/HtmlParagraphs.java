package com.raldetia.mcaliper.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the agile HTML paragraphs and enables building the text.
 */
public class HtmlParagraphs {

    private Context context;

    /**
     * Constructs the building of the paragraph.
     * @param context is the application context wrapper.
     */
    public HtmlParagraphs(Context context) {
        // Application context so no Activity is retained; every paragraph created here shares it.
        this.context = context.getApplicationContext();
    }

    private List<HtmlParagraphImpl> paragraphs = new ArrayList<>();

    /**
     * Adds new paragraph.
     * @return new instance of the paragraph to be filled.
     */
    public HtmlParagraph addNewParagraph() {
        HtmlParagraphImpl paragraph = new HtmlParagraphImpl(context);
        // Registered before being returned, so text added to it later still appears, in the order
        // paragraphs were created.
        paragraphs.add(paragraph);
        return paragraph;
    }

    /**
     * Builds the complex HTML paragraph.
     *
     * @return all the paragraphs.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // With no paragraphs the result is still "<html><body></body></html>".
        stringBuilder.append("<html><body>");
        for (HtmlParagraphImpl paragraph : paragraphs) {
            String text = paragraph.getText();
            stringBuilder.append(text);
        }
        stringBuilder.append("</body></html>");
        return stringBuilder.toString();
    }
}
