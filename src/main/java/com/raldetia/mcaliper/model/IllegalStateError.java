/*
 * A checked throwable carrying a message; because it extends Throwable directly, catch (Exception)
 * blocks do not catch it.
 */
package com.raldetia.mcaliper.model;

public class IllegalStateError extends Throwable {
    public IllegalStateError(String msg) {
        super(msg);
    }
}
