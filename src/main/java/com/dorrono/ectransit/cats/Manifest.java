/*
 * Exposes a single permission name as a compile-time string constant.
 */
package com.dorrono.ectransit.cats;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorrono.cats.permission.C2D_MESSAGE";
    }
}
