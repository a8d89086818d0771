/*
 * Builds a clickable button: it inflates a layout into itself, gives that view a background
 * drawable tinted with a theme color, and shows an image from its XML attributes in an inner
 * ImageView. A ripple from the theme is drawn over the content as the foreground. Every
 * constructor passes its attributes and default style attribute to init, with null and 0 when the
 * button is created from code.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldetia.mcaliper.R;

/**
 * This custom view represents flowing button with image inside.
 */
public class FlowingButton extends FrameLayout {

    public FlowingButton(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public FlowingButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FlowingButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Needs API 21 because the four-argument FrameLayout constructor exists only from that level;
     * defStyleRes goes to super but not to init, which reads the attributes with a style resource
     * of 0.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FlowingButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, @AttrRes int defStyleAttr) {
        // Makes the view take press states, so the ripple foreground reacts to touches.
        setClickable(true);
        setRippleEffect(context);

        // read the contents of the button with particular resources
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.FlowingButton, defStyleAttr, 0);
        // Index 0 is the first attribute of the styleable; when it is unset this is null and the
        // image view ends up showing nothing.
        Drawable flowingButtonImage = attributeArray.getDrawable(0);
        // The array must not be read after recycling, so the drawable is taken out first.
        attributeArray.recycle();

        // obtain the color from the theme attribute
        TypedValue contentColor = new TypedValue();
        // Follows references to the final value; if the theme lacks the attribute, data keeps its
        // initial 0.
        context.getTheme().resolveAttribute(R.attr.flowing_button_color, contentColor, true);
        @ColorInt int color = contentColor.data;

        // do the inflate from XML
        View buttonContent = inflate(context, R.layout.flowing_button, this);

        //Applying color filter to the drawable
        Drawable imageBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_button_flowing);
        // SRC_ATOP paints the color only over the drawable's existing pixels, keeping its shape
        // and alpha. Because inflate is given this as root, it returns this button, so the
        // background is set on the button itself.
        imageBackground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        //Applying the drawable into button
        buttonContent.setBackground(imageBackground);

        // insert the image into the image view
        ImageView buttonImageView = (ImageView) buttonContent.findViewById(R.id.flowing_button_image_view);
        buttonImageView.setImageDrawable(flowingButtonImage);
    }

    private void setRippleEffect(Context context) {
        // Ripple set manually.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        Drawable rippleDrawable = typedArray.getDrawable(0);
        // FrameLayout supports setForeground at every API level, so no version check is needed
        // here.
        setForeground(rippleDrawable);
        typedArray.recycle();
    }
}
