package com.zentafen.puzz;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {

    public static final class permission {

        /**
         * A permission name built from the package name, "com.zentafen.puzz".
         */
        public static final String C2D_MESSAGE = "com.zentafen.puzz.permission.C2D_MESSAGE";
    }
}
