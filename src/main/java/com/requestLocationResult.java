/*
 * Callback reporting whether a location request was granted.
 */
package com;

public abstract class requestLocationResult {
    public abstract void result(boolean isGrant);
}
