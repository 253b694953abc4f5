/*
 * Checks downloaded patch files against metadata read from a patches.props file in the patch
 * folder. The metadata is loaded once into a static list that all instances and methods share, and
 * later calls reuse it whatever folder they pass. verifyPatch compares the file's SHA-512 checksum
 * with its entry and, on mismatch, moves the file aside, downloads it again and rechecks it.
 * isHotSwappablePatch and getPatchesOrdered answer from the same list, so isHotSwappablePatch
 * finds entries only after some load has filled it.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchesCompatibilityVerifier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A default implementation for PatchesCompatibilityVerifier. This implementation reads the patch
 * information from the patches.props file of the patches folder.
 */
public class DefaultPatchCompatibilityVerifier implements PatchesCompatibilityVerifier {

	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	/**
	 * returns the name of the patch including the extension
	 * 
	 * @param ppmPath path of the patch
	 * @return the file name of the patch
	 */
	private String getFileName(Path ppmPath) {
		// Takes the text after the last separator: for /a/b/p.ppm lastIndexOf gives 4, so the
		// result is p.ppm; with no separator, -1 + 1 gives 0 and the whole string is returned.
		int lastIndex = ppmPath.toString().lastIndexOf(File.separator) + 1;
		return ppmPath.toString().substring(lastIndex);
	}

	/**
	 * fetches the patchinfo object of the patch from the loaded patch information
	 * 
	 * @param fileName file name of the patch
	 * @return the matching patchinfo object
	 */

	private PatchInfo getPatchInfo(String fileName) {
		// Matches the exact file name; if patches.props lists a name twice, the first entry wins.
		PatchInfo patchInfo = patchInfoList.stream().filter(patch -> patch.getFileName().equals(fileName)).findFirst()
				.orElse(null);
		if (patchInfo != null) {
			return patchInfo;
		} else {
			throw new DeltaAgentException(DeltaAgentException.NO_ENTRY_FOUND_FOR_FILENAME,
					"No appropriate entry found for the filename ".concat(fileName).concat(" in patches.props file"));
		}
	}

	private void loadPatchInfo(String patchesFolderPath) {
		// Loads only while the list is empty, so a failed read leaves it empty and the next call
		// tries again.
		if (patchInfoList.isEmpty()) {
			File file = new File(patchesFolderPath + File.separator + "patches.props");
			try {
				patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean isHotSwappablePatch(Path ppmPath) {
		// A patches.cp file beside the patch makes it non hot-swappable without consulting the
		// metadata.
		if (Files.exists(Paths.get(ppmPath.getParent().toString(), "patches.cp"))) {
			return false;
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		return patchInfo.isHotSwapped();
	}

	private static List<PatchInfo> patchInfoList = new ArrayList<>();

	@Override
	public void verifyPatch(Path ppmPath) {
		try {
			// Containers skip verification entirely; if the container check itself fails, the
			// patch is left unverified and the error is only logged.
			if (UpdateManagerUtil.isContainerOfPatches(ppmPath.toString())) {
				LOGGER.log(Level.WARNING, "The given patch is Container of Patch, Hence skipping patch verification");
				return;
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return;
		}
		try {
			// A failure here is only logged; getPatchInfo below then throws if the list is still
			// empty.
			loadPatchInfo(ppmPath.getParent().toFile().getCanonicalPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		String checkSum = null;
		File file = ppmPath.toFile();
		try {
			checkSum = DeltaAgentUtil.getSHA512Checksum(file);
		} catch (IOException | NoSuchAlgorithmException e1) {
			throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e1.getMessage());
		}
		if (checkSum.equals(patchInfo.getCheckSum())) {
			LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
		} else {
			LOGGER.log(Level.INFO,
					"Checksum verification failed for the patch : {0}, patch will be re-downloaded and applied",
					file.getName());
			// The mismatching file is moved to name.old first so the download can write the
			// original name; it is renamed back if the download fails.
			File oldFile = new File(file.toString().concat(".old"));
			file.renameTo(oldFile);
			final String PROXY_PROVIDER_CLASS = "proxyprovider.class";
			ProxyProvider proxyProvider = null;
			try {
				String proxyClass = DeltaAgentUtil.loadProperties(false).getProperty(PROXY_PROVIDER_CLASS);
				// An absent or blank proxyprovider.class property leaves the provider null; a
				// named class needs an accessible no-argument constructor.
				if ((proxyClass != null) && !proxyClass.trim().isEmpty()) {
					proxyProvider = (ProxyProvider) Thread.currentThread().getContextClassLoader().loadClass(proxyClass)
							.getDeclaredConstructor().newInstance();
				}
			} catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException
					| NoSuchMethodException e) {
				throw new DeltaAgentException(DeltaAgentException.UNDEFINED_ERROR, e);
			}
			try {
				// Only this one entry is fetched again, into the patch's own folder.
				DeltaAgentUtil.downloadPatches(ppmPath.getParent(), Collections.singletonList(patchInfo), 1,
						proxyProvider);
			} catch (Exception e) {
				oldFile.renameTo(file);
				throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED,
						"Exception occurred when downloading patches", e);
			}
			oldFile.delete();
			try {
				checkSum = DeltaAgentUtil.getSHA512Checksum(file);
			} catch (IOException | NoSuchAlgorithmException e) {
				throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e.getMessage());
			}
			// A second mismatch is final and throws; no further download is tried.
			if (checkSum.equals(patchInfo.getCheckSum())) {
				LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
			} else {
				throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED,
						"Checksum validation failed for the patch : ".concat(file.getName()));
			}
		}
	}

	@Override
	public List<String> getPatchesOrdered(Path ppmPath, List<String> patchList) {
		try {
			// Here ppmPath itself is taken as the folder holding patches.props, whereas
			// verifyPatch uses its parent.
			loadPatchInfo(ppmPath.toFile().getCanonicalPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return Collections.emptyList();
		}
		List<String> patchInfoClonedList = patchInfoList.stream().map(PatchInfo::getFileName)
				.collect(Collectors.toList());
		// Order follows patches.props, not patchList: props a,b,c with patchList c,a,x gives a,c;
		// names absent from the props are dropped.
		patchInfoClonedList.retainAll(patchList);
		return patchInfoClonedList;
	}
}
