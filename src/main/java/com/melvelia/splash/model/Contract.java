/*
 * Declares only column names, both foreign keys, project and splash; it holds no data.
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

public abstract class Contract implements BaseColumns {

    public static final String[] columns = {
        "project", // foreign key
        "splash" // foreign key
    };

}
