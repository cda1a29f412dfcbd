/*
 * Turns resource names into ids at run time through Resources.getIdentifier, looking in whatever
 * package the given context belongs to.
 */
package com.galratro.core.res;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the context's package.
 */
public class UIManager {

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getID(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /**
     * Returns 0 when the package has no resource of that name and type. Passing that 0 to
     * Context.getString throws Resources.NotFoundException.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
