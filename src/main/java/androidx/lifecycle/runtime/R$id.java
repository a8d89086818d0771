/*
 * Holds one integer view ID resource constant, view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
    public static final int view_tree_lifecycle_owner = 2131231535;
}
