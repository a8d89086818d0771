/*
 * Checked exception with no members, declared by the measurement presenter's isVisualControlStep.
 */
package com.raldetia.mcaliper.presenter;

public class NullDrawingWprapper extends Exception {
}
