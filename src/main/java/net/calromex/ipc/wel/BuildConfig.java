package net.calromex.ipc.wel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
