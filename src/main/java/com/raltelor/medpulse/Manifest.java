/*
 * Exposes the app's custom permission name as a string constant for use in code.
 */
package com.raltelor.medpulse;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.raltelor.medpulse.permission.C2D_MESSAGE";
    }
}
