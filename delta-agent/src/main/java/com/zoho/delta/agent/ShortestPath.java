package com.zoho.delta.agent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * The fewest patches that lead from the base version to the latest one, each patch an edge from
 * its base_version to its patch_version. Versions are equal when the comparator says so.
 */
public class ShortestPath {

    private final List<PatchInfo> patches;
    private final String baseVersion;
    private final String latestVersion;
    private final Comparator<String> component;

    public ShortestPath(List<PatchInfo> patches, String baseVersion, String latestVersion, Comparator<String> component) {
        this.patches = patches;
        this.baseVersion = baseVersion;
        this.latestVersion = latestVersion;
        this.component = component;
    }

    /**
     * The route in apply order, as a new mutable list; empty when there is none (or when base is
     * already the latest version). Among routes of equal length, patches listed earlier win.
     */
    public List<PatchInfo> getShortestPath() {
        List<PatchInfo> route = new ArrayList<>();
        // Breadth-first search; node i was reached from node from.get(i) through patch via.get(i).
        List<String> versions = new ArrayList<>();
        List<PatchInfo> via = new ArrayList<>();
        List<Integer> from = new ArrayList<>();
        versions.add(baseVersion);
        via.add(null);
        from.add(-1);
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(0);
        while (!queue.isEmpty()) {
            int node = queue.poll();
            if (component.compare(versions.get(node), latestVersion) == 0) {
                for (int i = node; from.get(i) >= 0; i = from.get(i)) {
                    route.add(0, via.get(i));
                }
                return route;
            }
            for (PatchInfo patch : patches) {
                String next = patch.getPatchVersion();
                if (component.compare(patch.getBaseVersion(), versions.get(node)) == 0 && !isReached(versions, next)) {
                    versions.add(next);
                    via.add(patch);
                    from.add(node);
                    queue.add(versions.size() - 1);
                }
            }
        }
        return route;
    }

    private boolean isReached(List<String> versions, String version) {
        for (String reached : versions) {
            if (component.compare(reached, version) == 0) {
                return true;
            }
        }
        return false;
    }
}
