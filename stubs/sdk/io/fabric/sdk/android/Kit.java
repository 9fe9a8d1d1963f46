/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves:
 * the base of the kits Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
