package com.raldetia.mcaliper.view;

/**
 * View showing information about a drawing.
 */
public interface DrawingInfoView {

    /**
     * Interface constant whose value equals its name; senders and readers must share this
     * constant.
     */
    String EXTRA_TAG_INSTRUCTIONS = "EXTRA_TAG_INSTRUCTIONS";
}
