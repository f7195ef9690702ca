package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * An API that a GoogleApiClient connects: connecting gets its local storage ready.
 */
public abstract class Api {
    /**
     * Called by GoogleApiClient on connect; true when the API can be used.
     */
    public abstract boolean connect(Context context);
}
