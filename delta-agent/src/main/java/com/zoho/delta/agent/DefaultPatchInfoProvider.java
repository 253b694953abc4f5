package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the patches the site offers for a product from the product manifest.
 */
public class DefaultPatchInfoProvider {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * The patches of the manifest at location (relative to resourceUrl), filtered by the agent's
     * manifest properties; empty when location is null or the manifest can't be read.
     */
    public static List<PatchInfo> getPatches(String resourceUrl, Map<String, String> agentManifestProps, String location, String productName, ProxyProperties proxy) {
        List<PatchInfo> patches = new ArrayList<>();
        if (location == null) {
            LOGGER.log(Level.WARNING, "No product manifest location found for the product : {0}", productName);
            return patches;
        }
        JSONObject manifest = ResourceUtil.getManifestData(resourceUrl, location, agentManifestProps, proxy);
        JSONArray data = manifest == null ? null : manifest.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.optJSONObject(i);
                if (entry != null) {
                    patches.add(new PatchInfo(entry));
                }
            }
        }
        return patches;
    }
}
