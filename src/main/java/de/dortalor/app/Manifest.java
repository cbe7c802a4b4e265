/*
 * Holds a custom permission name as a constant for other code to reference.
 */
package de.dortalor.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.dortalor.app.permission.C2D_MESSAGE";
    }
}
