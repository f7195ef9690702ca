package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * A named access scope. The local Drive folder needs no grant, so the client only accepts it.
 */
public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
