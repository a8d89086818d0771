/*
 * Contract for an operation that can be rerun, plus its Context.
 */
package com.raldetia.mcaliper;

import android.content.Context;

public interface RetryOperation {
    void retry();
    Context getContext();
}
