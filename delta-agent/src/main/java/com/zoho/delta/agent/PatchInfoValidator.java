package com.zoho.delta.agent;

import java.util.List;

/**
 * Optional host filter of the patches the site offers (patchinfo.validator.class).
 */
public interface PatchInfoValidator {

    List<PatchInfo> getValidPatches(List<PatchInfo> patches);
}
