/*
 * Static access point for the NewPerfTestFootMarker that registers itself in its init method; the
 * volatile field makes the instance visible to other threads and stays null until registration.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

/**
 * NewPerfTestFootMarker的持有者
 */
public final class PerfTestFootMarkerHolder {

    private volatile static NewPerfTestFootMarker newPerfTestFootMarker;

    private PerfTestFootMarkerHolder() {
    }

    public static NewPerfTestFootMarker getNewPerfTestFootMarker() {
        return newPerfTestFootMarker;
    }

    public static void _setNewPerfTestFootMarker(NewPerfTestFootMarker newPerfTestFootMarker) {
        PerfTestFootMarkerHolder.newPerfTestFootMarker = newPerfTestFootMarker;
    }

}
