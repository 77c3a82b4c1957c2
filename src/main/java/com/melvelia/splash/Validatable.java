/*
 * Declares a single check, isValid, through which implementing types report whether they are
 * valid.
 */
package com.melvelia.splash;

public interface Validatable {
    public boolean isValid();
}
