/*
 * Builds an explicit Intent to one target activity through chained setters, then navigate() starts
 * it from the source activity, with or without a result request, and can finish the source
 * afterward. Setters only change builder state, so every setter call must come before navigate().
 */
package com.raldetia.mcaliper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityNavigator {
    private Activity activity;
    private Intent intent;
    /**
     * -1 means no result is wanted; navigate() treats any value of zero or below the same way.
     */
    private int requestCode = -1;
    private boolean isFinish;

    public ActivityNavigator(Activity activity, Class<?> targetActivity) {
        this.activity = activity;
        this.intent = new Intent(activity, targetActivity);
    }

    public ActivityNavigator setFlag(Flag flag) {
        // setFlags replaces any flags set earlier, so a second call discards the first rather than
        // combining with it.
        intent.setFlags(flag.toInt());
        return this;
    }

    public ActivityNavigator setFinish(boolean finish) {
        this.isFinish = finish;
        return this;
    }

    public ActivityNavigator putExtras(Bundle extras) {
        intent.putExtra("EXTRA_TAG_BUNDLE", extras);
        return this;
    }

    public ActivityNavigator setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void navigate() {
        if (requestCode <= 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        if (isFinish) {
            activity.finish();
        }
    }

    public enum Flag {
        NEW_TASK(Intent.FLAG_ACTIVITY_NEW_TASK),
        CLEAR_TOP(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        SINGLE_TOP(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        CLEAR_ALL(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        private int intRepresentation;

        Flag(int representation) {
            this.intRepresentation = representation;
        }

        public int toInt() {
            return intRepresentation;
        }
    }
}
