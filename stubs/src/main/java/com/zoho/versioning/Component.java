// Stand-in for outside code that no registry serves: installed version, order of dotted versions.
package com.zoho.versioning;

import java.math.BigInteger;
import java.util.Comparator;

public class Component implements Comparator<String> {
    private final String version;

    Component(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    // Numeric parts compare as numbers ("1.10" > "1.9"), other parts as text; a missing part counts as 0.
    @Override
    public int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
