/*
 * Holds a permission name as a string constant for code lookups.
 */
package com.actionbarsherlock;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.google.android.apps.currents.permission.C2D_MESSAGE";
    }
}
