/*
 * Immutable holder of three values of independent types. It works as a map or set key because
 * equals and hashCode both use all three values.
 */
package com.raldetia.mcaliper.model;

import java.util.Objects;

/**
 * Three values; equal when all three are equal.
 */
public class Triple<A, B, C> {

    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public C getC() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Triple)) return false;
        Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        // Objects.equals counts two nulls as equal. Type arguments are erased, so any two Triples
        // with equal values are equal.
        return Objects.equals(a, other.a) && Objects.equals(b, other.b) && Objects.equals(c, other.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }
}
