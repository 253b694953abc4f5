/*
 * Runs a background agent that periodically syncs trust certificates and patch files from a
 * resource site, checks them, and then either hot-swaps the patches at runtime or schedules their
 * installation. Startup comes from a "Server Started" message or from getInstance. The constructor
 * loads and validates delta_agent.properties, builds the pluggable providers by reflection and
 * starts a Timer whose task calls autoSync, which runs syncCertificatesAndPatches, then
 * applyHotSwap and schedule. A daemon watcher thread reloads the schedule settings when the file
 * changes and restarts the Timer. Sync and reload share a one-permit semaphore, progress is
 * published as PatchStatus events, and user decisions come from the AgentInputProvider.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.EULA;
import com.adventnet.tools.update.installer.EULAUtils;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static com.zoho.delta.agent.DeltaAgentUtil.delete;
import static com.zoho.delta.agent.DeltaAgentUtil.propFileLoc;
import static com.zoho.delta.agent.DeltaAgentUtil.server_home;
import static com.zoho.delta.agent.DeltaAgentUtil.simpleDateFormat;
import static com.zoho.delta.agent.ResourceUtil.getProductLocation;
import static com.zoho.delta.agent.ResourceUtil.isURLAccessible;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

/**
 * The static isRunning flag and the deltaAgent field limit the process to one running agent;
 * constructing a second instance while one runs throws DELTA_AGENT_ALREADY_INITIALIZED.
 */
public class DeltaAgent implements MessageListener
{

    /**
     * Shared by startTimer and updateTimer. It is replaced with a fresh Timer on each reschedule,
     * because a cancelled java.util.Timer cannot take new tasks.
     */
    protected static Timer timer;
    /**
     * Settings after validate has normalised them: init.delay and schedule.periodicity hold
     * milliseconds, reminder.periodicity holds minutes, and both retry counts lie in 1..5.
     */
    private static OrderedProperties properties;
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Optional extra filter over the patch list. It is built only when patchinfo.validator.class
     * is set; otherwise it stays null and that step is skipped.
     */
    private PatchInfoValidator patchInfoValidator;

    /**
     * Source of the user decisions: halting the agent, certificate and self-signed patch consent,
     * EULA and hot-swap consent, and the install time.
     */
    private AgentInputProvider agentInputProvider;

    /**
     * Product version component, used both as the base version of each sync and as the comparator
     * that orders patch versions.
     */
    public static Component component;

    /**
     * Handed to a newly created TaskScheduler, which runs it at the scheduled install time.
     */
    private PatchInstallerTask patchInstallerTask;

    /**
     * Set only at the end of a complete automatic sync, so that autoSync goes on to hot-swap and
     * schedule; autoSync's finally block clears it before the next run.
     */
    private boolean isAutoSyncSuccessForSchedule = false;

    /**
     * Instance returned by getInstance. It is assigned at the start of the constructor, before any
     * loading that may fail or return early.
     */
    private static DeltaAgent deltaAgent;

    /**
     * Built in init from proxyprovider.class, defaulting to DefaultProxyProvider; used for the
     * reachability check and for patch downloads.
     */
    protected static ProxyProvider proxyProvider;

    protected static ProxyProvider getProxyProvider() {
        return proxyProvider;
    }

    /**
     * One permit shared by autoSync, which waits for it, and the config watcher, which only tries
     * for it, so a sync and a settings reload never overlap.
     */
    static final Semaphore SEMAPHORE = new Semaphore(1);
    /**
     * Holds the most recently built status. Each step builds a new one before publishing, so no
     * state passes between steps through this field.
     */
    private PatchStatus patchStatus;

    /**
     * Absolute path of server_home/conf, set in init. It holds the keystore used for certificate
     * sync, certificate removal and patch integrity checks.
     */
    private String keyStoreDir;

    /**
     * Assigned true at the start of the first construction and never set back to false in this
     * class, so it stays true even when the agent later disables itself.
     */
    private static boolean isRunning = false;

    /**
     * Read from skip.pending.hotswap. When true, a sync does not stop for hot-swapped patches
     * whose .ppm files are still waiting in the patches directory.
     */
    private boolean skipPendingHotswapCheck;

    /**
     * Route chosen by the last sync that reached its end. It is read by applyHotSwap and schedule
     * and written to patches.props; early returns keep the previous value.
     */
    private List<PatchInfo> patchList = new ArrayList<>();

    /**
     * Holds the route found while the pause marker file exists, so that the download and check
     * loops see an empty list; schedule moves it back into patchList.
     */
    private List<PatchInfo> tempPatchInfo = new ArrayList<>();

    /**
     * Certificates grouped by status key across both certificate manifests of one sync. It is
     * cleared before each certificate sync and read by removeCertificates.
     */
    private Map<String, List<X509Certificate>> aggregatorCertInfoMap = new HashMap<>();

    /**
     * True while an on-demand sync runs. Timer ticks then skip autoSync, and the sync bypasses the
     * reuse of earlier downloads, the pause-marker parking and the sync.certificates switch.
     */
    private boolean onDemandSync = false;

    /**
     * Starts the agent when a Properties message has "message" equal to "Server Started", ignoring
     * case. A repeat notification only logs, because constructing while running would throw.
     */
    @Override
    public void onMessage(Object msg) {
        if (msg instanceof Properties) {
            if (((Properties) msg).getProperty("message").equalsIgnoreCase("Server Started")) {
                if (!isRunning()) {
                    LOGGER.info("Server startup notification received in Delta Agent.");
                    // The constructor does all the work and stores itself in deltaAgent, so the
                    // reference is not kept here.
                    new DeltaAgent();
                } else {
                    LOGGER.info("DeltaAgent already initialized and running, cannot initialize again.");
                }
            }
        }
    }


    /**
     * Watches the conf directory and applies changed schedule and sync settings from
     * delta_agent.properties to the running agent without a restart.
     */
    final class AgentConfWatcher implements Runnable {

        /**
         * Loops until the watch service fails or the thread is interrupted. Any exception is
         * logged and ends the thread, and file changes are then ignored for the rest of the
         * process.
         */
        @SuppressWarnings("InfiniteLoopStatement")
        @Override
        public void run() {
            Path confDirPath = Paths.get(server_home + File.separator + "conf");
            WatchKey confWatchKey;
            try (final WatchService confWatchService = FileSystems.getDefault().newWatchService()) {

                confDirPath.register(confWatchService, ENTRY_MODIFY);
                while (true) {
                    // take blocks until a key is signalled. The two-second pause lets further
                    // events from the same save gather on the key, so they are handled in one
                    // pass.
                    confWatchKey = confWatchService.take();
                    Thread.sleep(2000);
                    for (final WatchEvent<?> event : confWatchKey.pollEvents()) {
                        // Only modify events were registered. The name test accepts any file whose
                        // name ends with delta_agent.properties.
                        if (event.kind() == ENTRY_MODIFY && event.context().toString().endsWith("delta_agent.properties")) {
                            // Holds the single permit while reloading, so settings never change in the
                            // middle of a sync. An edit made during a sync is dropped, not queued, and so
                            // is one with an invalid schedule value, which is only logged.
                            if (SEMAPHORE.tryAcquire()) {
                                try {
                                    // Reads the file afresh into a separate object. Only the keys
                                    // copied below change the live settings, so every other key
                                    // keeps its startup value.
                                    OrderedProperties reloadedProps = DeltaAgentUtil.getProps(Paths.get(propFileLoc));
                                    if (reloadedProps != null) {
                                        // Converts the reloaded schedule.periodicity to
                                        // milliseconds, so it compares equal to the stored value
                                        // when unchanged; for example, hours with 6 gives 21600000
                                        // on both sides. A non-numeric value throws
                                        // NumberFormatException, which the
                                        // IllegalArgumentException handler catches.
                                        validateScheduleInputs(reloadedProps);
                                        boolean updateTimer = false;
                                        // A change of unit alone sets updateTimer even when the
                                        // period in milliseconds is the same, such as 24 hours
                                        // against 1440 minutes, which both give 86400000.
                                        if (!properties.getProperty("schedule.timeunit").equals(reloadedProps.getProperty("schedule.timeunit"))) {
                                            updateTimer = true;
                                            properties.setProperty("schedule.timeunit", reloadedProps.getProperty("schedule.timeunit"));
                                        }
                                        if (!properties.getProperty("schedule.periodicity").equals(reloadedProps.getProperty("schedule.periodicity"))) {
                                            updateTimer = true;
                                            properties.setProperty("schedule.periodicity", reloadedProps.getProperty("schedule.periodicity"));
                                        }
                                        // The reminder period is compared in minutes. A change
                                        // restarts the timer, and schedule reads the new value the
                                        // next time it runs.
                                        if (!properties.getProperty("reminder.periodicity").equals(reloadedProps.getProperty("reminder.periodicity"))) {
                                            updateTimer = true;
                                            properties.setProperty("reminder.periodicity", reloadedProps.getProperty("reminder.periodicity"));
                                        }
                                        // Sync switches are copied without a timer restart because
                                        // each sync reads them when it runs. A missing key
                                        // compares as its default, true or emergency.
                                        if (!properties.getProperty("sync.certificates", "true").equals(reloadedProps.getProperty("sync.certificates", "true"))) {
                                            LOGGER.info("Resetting sync certificates property.");
                                            properties.setProperty("sync.certificates", reloadedProps.getProperty("sync.certificates", "true"));
                                        }
                                        if (!properties.getProperty("sync.patches", "emergency").equals(reloadedProps.getProperty("sync.patches", "emergency"))) {
                                            LOGGER.info("Resetting sync patches property.");
                                            properties.setProperty("sync.patches", reloadedProps.getProperty("sync.patches", "emergency"));
                                        }
                                        // updateTimer reuses the millisecond init.delay kept from
                                        // startup, so the first sync after a schedule change again
                                        // waits that delay.
                                        if (updateTimer) {
                                            updateTimer();
                                        } else {
                                            LOGGER.log(Level.INFO, "Skipping Delta Agent TimerTask re-schedule as schedule inputs remain unchanged.");
                                        }
                                    } else {
                                        LOGGER.log(Level.SEVERE, "Error occurred while reloading properties from : {0}", propFileLoc);
                                    }
                                } catch (IllegalArgumentException e) {
                                    LOGGER.log(Level.SEVERE, e.toString(), e);
                                } finally {
                                    SEMAPHORE.release();
                                }
                            }
                        }
                    }
                    // A key that is not reset is never queued again, so no further events would
                    // arrive. The logged result is false once the directory can no longer be
                    // watched.
                    LOGGER.log(Level.INFO, "FileWatchService WatchKey reset status : {0}.", confWatchKey.reset());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    /**
     * Works in two phases. The first loads the properties, subscribes the optional status listener
     * and publishes the pre-start event. The second reloads, validates and builds the providers,
     * and then, unless halted, starts the timer and the watcher. An unreadable file or a failed
     * version check returns quietly, while construction during a run throws.
     */
    public DeltaAgent() {
        if (!isRunning()) {
            // Claimed before any loading, so a start that fails or returns early still counts as
            // running, and any later construction throws.
            isRunning = true;
            deltaAgent = this;
            LOGGER.info("Going to initialize DeltaAgent.");
            try {
                // The first load serves only the listener class and the pre-start event; the
                // second load below replaces it.
                properties = DeltaAgentUtil.loadProperties(false);
                if (properties != null) {
                    String listenerClass = properties.getProperty("patchstatus.listener.class");
                    if (!isNullOrEmpty(listenerClass)) {
                        // Subscribed before the first publish, so the listener also receives the
                        // pre-start event. The class is loaded by the context class loader and
                        // needs an accessible no-argument constructor.
                        MessageListener message = (MessageListener) Thread.currentThread().getContextClassLoader()
                                .loadClass(listenerClass).getDeclaredConstructor().newInstance();
                        Messenger.subscribe("DeltaAgentTopic", message, true, null);
                    }
                    // Published with the settings of the first load, before validation; any
                    // exception from it aborts construction through the wrapper below.
                    PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT);
                    ps.setMessage("Delta-Agent pre initialization event.");
                    DeltaAgentUtil.publish(ps);
                } else {
                    LOGGER.log(Level.SEVERE, "Error occurred while reading properties from : {0}", propFileLoc);
                    // Construction ends without an exception here, and isRunning stays true.
                    return;
                }
            } catch (Exception e) {
                // Any failure while loading the listener class or publishing the event is wrapped
                // with code INITIALIZATION_ERROR.
                throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Error occurred during Delta Agent pre initialization event.", e);
            }
            // This second load is the object that validate normalises and that the rest of the
            // agent reads.
            properties = DeltaAgentUtil.loadProperties(true);
            if (properties != null) {
                // validate returns false only when the update manager version is below 2046 or
                // cannot be read. Missing or malformed settings throw out of the constructor
                // instead.
                if (validate()) {
                    init();
                    // A halt answer leaves the agent constructed but starts neither the timer nor
                    // the watcher.
                    if (agentInputProvider.haltAgent()) {
                        LOGGER.log(Level.INFO, "Disabling Delta Agent service as agent input for halt returned true.");
                    } else {
                        try {
                            PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT);
                            ps.setMessage("Going to initiate DeltaAgent timer task.");
                            // Listeners receive a copy of the settings, so any change they make
                            // does not reach the agent's own properties.
                            Properties clonedProperties = new Properties();
                            clonedProperties.putAll(properties.getProperties());
                            ps.setProperties(clonedProperties);
                            DeltaAgentUtil.publish(ps);
                        } catch (Exception e) {
                            throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Error occurred during Delta Agent timer task pre initialization event.", e);
                        }
                        // The timer starts before the watcher thread exists, so timer is set when
                        // a reload calls updateTimer.
                        startTimer();
                        Thread t = new Thread(new AgentConfWatcher(), "AgentConfWatcher");
                        // Daemon thread, so the blocking take loop does not keep the JVM alive.
                        t.setDaemon(true);
                        t.start();
                    }
                } else {
                    LOGGER.log(Level.INFO, "Disabling Delta Agent service.");
                }
            } else {
                LOGGER.log(Level.SEVERE, "Error occurred while reading properties from : {0}", propFileLoc);
            }
        } else {
            throw new DeltaAgentException(DeltaAgentException.DELTA_AGENT_ALREADY_INITIALIZED, "DeltaAgent already initialized and running, cannot initialize again.");
        }
    }

    /**
     * Cancels future runs and starts a new Timer with the current settings. Timer.cancel does not
     * interrupt a sync already running, which completes normally.
     */
    protected void updateTimer() {
        LOGGER.log(Level.INFO, "Going to restart the Delta Agent TimerTask with new schedule.");
        timer.cancel();
        startTimer();
    }

    /**
     * Both values are milliseconds after validate. For example, 2 minutes and 24 hours give a
     * first run after 120000 ms and then runs every 86400000 ms. Timer.schedule uses fixed-delay
     * timing, so a long sync pushes later runs back.
     */
    private void startTimer() {
        timer = new Timer("DeltaAgent");
        timer.schedule(new DeltaAgentTimer(), Long.parseLong(properties.getProperty("init.delay")), Long.parseLong(properties.getProperty("schedule.periodicity")));
    }

    /**
     * Handles one certificate manifest: imports active certificates not yet in the keystore,
     * blacklists the listed ones and merges the status lists into aggregatorCertInfoMap. It throws
     * when no keystore exists after the imports or no certificate remains at the end, and autoSync
     * then treats the whole sync as failed.
     */
    private void syncCertificates(String password, String location, Map<String, String> agentManifestProps, String resourceDomain, ProxyProperties proxyProperties) throws Exception {
        List<X509Certificate> certificatesInKeyStore = CertificateUtil.getCertificates(keyStoreDir, password);
        // Returns lists keyed by status; the keys read in this class are active, blacklisted and
        // expired, and a missing key counts as an empty list. Manifest properties are passed as a
        // copy, or as null for the common manifest.
        Map<String, List<X509Certificate>> certInfoMap = DefaultCertificateProvider.getCertificates(certificatesInKeyStore,
                resourceDomain, (agentManifestProps != null) ? new LinkedHashMap<>(agentManifestProps) : null, location, proxyProperties);
        List<X509Certificate> certificates = certInfoMap.getOrDefault("active", Collections.emptyList());
        if (!certificates.isEmpty()) {
            // When the existence check itself throws, the certificate counts as new, so an error
            // leads to an import attempt rather than a skip.
            List<X509Certificate> newCertificates = certificates.stream().filter(cert1 -> {
                try {
                    return !CertificateUtil.isCertificateExists(cert1, keyStoreDir, password);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
                return true;
            }).collect(Collectors.toList());
            if (newCertificates.isEmpty()) {
                LOGGER.info("Skipping certificate import as there is no new certificate(s) provided");
            } else {
                LOGGER.log(Level.INFO, "Incoming active certificates from certificate store : {0} ",new Object[]{newCertificates.size()});
                for (X509Certificate certificate : newCertificates) {
                    boolean consent = true;
                    // Only self-signed certificates need consent; others are imported directly.
                    // The warning status is published before the provider is asked.
                    if (CertificateUtil.isSelfSigned(certificate)) {
                        PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.SELFSIGNED_CERTIFICATE_IMPORT_CONSENT);
                        ps.setMessage("Warning : The given certificate is self-signed. Kindly acknowledge your consent before proceeding to import");
                        DeltaAgentUtil.publish(ps);
                        consent = agentInputProvider.getConsentForImportCertificate(certificate);
                        String commonName = getCommonName(certificate);
                        // Example: subject CN=host, O=Org with serial 42 yields " identified by
                        // commonName CN=host and Serial Number :: 42"; an empty name drops the
                        // phrase.
                        commonName = !commonName.trim().isEmpty() ? " identified by commonName ".concat(commonName) : "";
                        DeltaAgentUtil.audit("End-user consent for importing self-signed certificate " + commonName + " into keystore is ".concat(consent ? "Accepted" : "Rejected"));
                    }
                    if (consent) {
                        importCertificateToKeystore(certificate, keyStoreDir, password);
                    }
                }
            }
        } else {
            LOGGER.info("Skipping certificate import as there is no certificate(s) provided");
        }
        // Checked only after the active certificates have been handled. A missing keystore file
        // ends the sync with IllegalStateException.
        if (!CertificateUtil.isKeyStoreExists(keyStoreDir)) {
            throw new IllegalStateException("KeyStore not Found in the KeyStore directory.");
        }
        certificates = certInfoMap.getOrDefault("blacklisted", Collections.emptyList());
        if (!certificates.isEmpty()) {
            LOGGER.log(Level.INFO, "Incoming blacklisted certificates from certificate store : {0} ",new Object[]{certificates.size()});
            for (X509Certificate cert : certificates) {
                // A certificate already blacklisted is only logged; a null alias means the
                // certificate is not in the keystore at all.
                if (!CertificateUtil.isBlackListed(cert, keyStoreDir, password)) {
                    CertificateUtil.blackListCertificate(cert, keyStoreDir, password);
                    String commonName = getCommonName(cert);
                    commonName = !commonName.trim().isEmpty() ? "and commonName ".concat(commonName) : "";
                    DeltaAgentUtil.audit("Certificate identified by " + commonName + " is blacklisted in the keystore");
                } else {
                    String certificateAlias = CertificateUtil.getAlias(cert, keyStoreDir, password);
                    if (certificateAlias != null) {
                        LOGGER.log(Level.INFO, "Certificate identified by alias {0} is already marked as blacklisted in the KeyStore.", certificateAlias);
                    } else {
                        LOGGER.log(Level.INFO, "Certificate provided is not found in the KeyStore.");
                    }
                }
            }
        } else {
            LOGGER.info("Skipping certificate blacklisting as there is no certificate provided.");
        }

        // If importing and blacklisting leave the keystore without certificates, the sync ends
        // here and nothing is downloaded.
        if (CertificateUtil.getCertificates(keyStoreDir, password).isEmpty()) {
            throw new DeltaAgentException(DeltaAgentException.VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE, "Valid certificate is not available in KeyStore for applying ppm.");
        }
        // Called once for the common manifest and once for the product manifest. Each status list
        // is added to the one of the earlier call, so both manifests' lists are kept.
        certInfoMap.forEach((status, certs) -> aggregatorCertInfoMap.computeIfAbsent(status, k -> new ArrayList<>()).addAll(certs));
    }

    /**
     * Removes each keystore certificate that appears in none of the active, blacklisted or expired
     * lists gathered from both manifests. It must run after both syncCertificates calls; with one
     * manifest's lists only, the other manifest's certificates would be removed. Failures are
     * logged and do not stop the sync.
     */
    private void removeCertificates(String keyStoreDir, String keyStorePass, Map<String, List<X509Certificate>> certInfoMap) {
        try {
            Path keystore = Paths.get(keyStoreDir, "manageengine.keystore");
            if (Files.exists(keystore)) {
                // A missing status counts as an empty list. When both manifests list nothing, no
                // trusted-certificate entry in the keystore is kept.
                List<X509Certificate> activeCertificates = certInfoMap.getOrDefault("active", Collections.emptyList());
                List<X509Certificate> blackListedCertificates = certInfoMap.getOrDefault("blacklisted", Collections.emptyList());
                List<X509Certificate> expiredCertificates = certInfoMap.getOrDefault("expired", Collections.emptyList());
                KeyStore keystoreInstance = KeyStore.getInstance(CertificateUtil.KEYSTORE_TYPE);
                File keystoreFile = keystore.toFile();
                // Loaded into its own KeyStore instance, so the alias enumeration below is
                // unaffected when removeCertificate rewrites the file.
                try (FileInputStream kis = new FileInputStream(keystoreFile)) {
                    keystoreInstance.load(kis, keyStorePass.toCharArray());
                }
                Enumeration<String> aliases = keystoreInstance.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate keyStoreCertificate = (X509Certificate) keystoreInstance.getCertificate(alias);
                    // X509Certificate.equals compares encoded forms, so a keystore certificate is
                    // kept only when an identical certificate is listed.
                    if (keyStoreCertificate != null && activeCertificates.stream().noneMatch(keyStoreCertificate::equals) && blackListedCertificates.stream().noneMatch(keyStoreCertificate::equals)
                            && expiredCertificates.stream().noneMatch(keyStoreCertificate::equals)) {
                        String commonName = getCommonName(keyStoreCertificate);
                        commonName = !commonName.trim().isEmpty() ? "and commonName ".concat(commonName) : "";
                        if (removeCertificate(keyStoreCertificate, keyStoreDir, keyStorePass)) {
                            LOGGER.log(Level.INFO,
                                    "Certificate which is identified by alias {0} and {1} is removed from keystore as it doesn't exists in server.", new Object[]{alias, commonName});
                            UpdateManagerUtil.audit(
                                    "Certificate which is identified by alias " + alias + " and " + commonName + " is removed from keystore as it doesn't exists in server.");
                        } else {
                            LOGGER.log(Level.INFO,
                                    "Certificate which is identified by alias {0} and {1} is not successfully removed from keystore as it doesn't exists in server.",
                                    new Object[]{alias, commonName});
                        }
                    }
                }
            }
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
        }
    }

    /**
     * Reloads the keystore file, deletes the first trusted-certificate entry equal to the given
     * certificate and writes the whole store back. It returns false when no such entry matches,
     * which includes key entries. Load or store errors are logged and rethrown.
     */
    private boolean removeCertificate(X509Certificate certificate, String keyStoreDir, String keyStorePass) throws Exception {
        String KEYSTORE = "manageengine.keystore";
        KeyStore keystore = KeyStore.getInstance(CertificateUtil.KEYSTORE_TYPE);
        File keystoreFile = new File(keyStoreDir + File.separator + KEYSTORE);
        try (FileInputStream fis = new FileInputStream(keystoreFile)) {
            keystore.load(fis, keyStorePass.toCharArray());
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    X509Certificate certFromKeystore = (X509Certificate) keystore.getCertificate(alias);
                    if (certFromKeystore.equals(certificate)) {
                        keystore.deleteEntry(alias);
                        LOGGER.log(Level.INFO, "removed a certificate {0} from the keystore", alias);
                        // The whole file is rewritten with the same password after each single
                        // deletion.
                        try (OutputStream os = Files.newOutputStream(keystoreFile.toPath())) {
                            keystore.store(os, keyStorePass.toCharArray());
                        }
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Could not remove a certificate from the keystore : {0}", KEYSTORE);
            throw exception;
        }
        return false;
    }

    /**
     * Takes the CN part of the subject name and appends the serial number. For example, "CN=host,
     * O=Org" with serial 42 gives "CN=host and Serial Number :: 42". When CN is the last part
     * there is no comma after it, so "CN=host" is returned without a serial; with no CN the result
     * is empty.
     */
    private String getCommonName(X509Certificate cert) {
        String principal = cert.getSubjectDN().getName();
        int startIndex = principal.indexOf("CN=");
        if (startIndex == -1) {
            return "";
        }
        String principalString = principal.substring(startIndex);
        int endIndex = principalString.indexOf(",");
        if (endIndex == -1) {
            return principalString;
        } else {
            return principalString.substring(0, endIndex).concat(" and Serial Number :: ").concat(String.valueOf(cert.getSerialNumber()));
        }
    }

    /**
     * Imports first, then reads back the alias that the import assigned, so the audit entry can
     * name it.
     */
    private void importCertificateToKeystore(X509Certificate cert, String certDir, String password) throws Exception {
        CertificateUtil.importCertificate(cert, certDir, password);
        String alias = CertificateUtil.getAlias(cert, certDir, password);
        String commonName = getCommonName(cert);
        commonName = !commonName.trim().isEmpty() ? "and commonName ".concat(commonName) : "";
        DeltaAgentUtil.audit("Certificate identified by alias : "+ alias+" " +  commonName + " is imported to KeyStore");
    }

    /**
     * A string of spaces counts as empty.
     */
    private static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Checks the update manager version and the required settings, then writes the numeric
     * settings back in the normalised form the rest of the agent reads. It returns false only for
     * a version below 2046 or one that cannot be read. Missing or bad values throw
     * IllegalArgumentException, and a non-numeric number throws NumberFormatException.
     */
    private boolean validate() {
        int version = getUpdateManagerVersion();
        if (version < 2046) {
            LOGGER.log(Level.WARNING, "Delta Agent work only with Update Manager version 2046 and above. ");
            return false;
        }
        if (isNullOrEmpty(properties.getProperty("input.provider.class"))) {
            throw new IllegalArgumentException("input.provider.class property must be specified in delta_agent.properties");
        }
        if (isNullOrEmpty(properties.getProperty("patchinstaller.class"))) {
            throw new IllegalArgumentException("patchinstaller.class property must be specified in delta_agent.properties");
        }
        String hotswapProperty = properties.getProperty("skip.pending.hotswap");
        if (isNullOrEmpty(hotswapProperty)) {
            throw new IllegalArgumentException("skip.pending.hotswap.patch.check property must be specified in delta_agent.properties");
        }
        // Only true or false, in any case, is accepted; init compares the value ignoring case as
        // well.
        if (!(hotswapProperty.equalsIgnoreCase("true") || hotswapProperty.equalsIgnoreCase("false"))) {
            throw new IllegalArgumentException("The value for skip.pending.hotswap.patch.check property should be either true or false");
        }
        validateScheduleInputs(properties);
        // init.delay is given in minutes and stored back in milliseconds: 3 becomes 180000, while
        // an empty value or one outside 0..5, such as 7, becomes 120000.
        String delay = properties.getProperty("init.delay");
        int delayLimit;
        if (isNullOrEmpty(delay)) {
            LOGGER.log(Level.INFO, "Delta Agent Timer task initial execution delay value not defined, taking 2 minutes as default value.");
            delayLimit = 2;
        } else {
            delayLimit = Integer.parseInt(delay);
            if (delayLimit < 0 || delayLimit > 5) {
                delayLimit = 2;
                LOGGER.log(Level.INFO, "Delta Agent Timer task initial schedule execution delay should be specified between 0 and 5 minutes inclusively, taking 2 minutes as default value");
            }
        }
        properties.setProperty("init.delay", String.valueOf(TimeUnit.MINUTES.toMillis(delayLimit)));
        // Retry counts outside 1..5 fall back to 2 rather than being clamped to the nearest bound;
        // for example, 9 becomes 2, as does 0.
        String patchRetry = properties.getProperty("patch.retry.download.count");
        int patchRetryDownloadCount;
        if (isNullOrEmpty(patchRetry)) {
            LOGGER.log(Level.INFO, "Patch retry download count value not defined, taking 2 as default value");
            patchRetryDownloadCount = 2;
        } else {
            patchRetryDownloadCount = Integer.parseInt(patchRetry);
            if (patchRetryDownloadCount <= 0 || patchRetryDownloadCount > 5) {
                LOGGER.log(Level.INFO, "Patch retry download count should be specified between 1 and 5 inclusively, taking 2 as default value");
                patchRetryDownloadCount = 2;
            }
        }
        properties.setProperty("patch.retry.download.count", String.valueOf(patchRetryDownloadCount));
        String patchRetryValidity = properties.getProperty("patch.retry.validate.count");
        int patchRetryValidityCount;
        if (isNullOrEmpty(patchRetryValidity)) {
            LOGGER.log(Level.INFO, "Patch retry validate count value not defined, taking 2 as default value");
            patchRetryValidityCount = 2;
        } else {
            patchRetryValidityCount = Integer.parseInt(patchRetryValidity);
            if (patchRetryValidityCount <= 0 || patchRetryValidityCount > 5) {
                LOGGER.log(Level.INFO, "Patch retry validate count should be specified between 1 and 5 inclusively, taking 2 as default value");
                patchRetryValidityCount = 2;
            }
        }
        properties.setProperty("patch.retry.validate.count", String.valueOf(patchRetryValidityCount));
        return true;
    }

    /**
     * Shared by validate and the config watcher. It edits the given object in place, converting
     * schedule.periodicity to milliseconds and bounding reminder.periodicity, which stays in
     * minutes. The unit must be exactly minutes or hours after trimming, and case matters.
     */
    private void validateScheduleInputs(OrderedProperties properties) {
        String scheduleTimeUnit = properties.getProperty("schedule.timeunit");
        if (isNullOrEmpty(scheduleTimeUnit)) {
            throw new IllegalArgumentException("schedule.timeunit property must be specified in delta_agent.properties");
        }
        if (!(scheduleTimeUnit.trim().equals("minutes") || scheduleTimeUnit.trim().equals("hours"))) {
            throw new IllegalArgumentException("The value for property schedule.timeunit should be either minutes/hours");
        }
        String schedulePeriod = properties.getProperty("schedule.periodicity");
        long schedulePeriodicity, successiveTaskExecutionTime = 0;
        // Without a period the unit is ignored and 24 hours is used, which is 86400000 ms.
        if (isNullOrEmpty(schedulePeriod)) {
            LOGGER.log(Level.INFO, "Schedule periodicity value not defined, taking 24 hours as default value");
            successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(24);
        } else {
            schedulePeriodicity = Long.parseLong(schedulePeriod);
            if (scheduleTimeUnit.trim().equals("minutes")) {
                // Out-of-range values become the maximum for the unit: 0 minutes becomes 1440,
                // which is 86400000 ms, while 90 minutes gives 5400000 ms.
                if (schedulePeriodicity <= 0 || schedulePeriodicity > 1440) {
                    schedulePeriodicity = 1440;
                    LOGGER.log(Level.INFO, "Schedule periodicity should be defined between 1 and 1440 minutes inclusively, taking 1440 minutes as default value");
                }
                successiveTaskExecutionTime = TimeUnit.MINUTES.toMillis(schedulePeriodicity);
            }
            // Example: hours with 6 gives 21600000 ms, and 30 hours becomes 24, which is 86400000
            // ms.
            if (scheduleTimeUnit.trim().equals("hours")) {
                if (schedulePeriodicity <= 0 || schedulePeriodicity > 24) {
                    schedulePeriodicity = 24;
                    LOGGER.log(Level.INFO, "Schedule periodicity should be defined between 1 and 24 hour inclusively, taking 24 hour as default value");
                }
                successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(schedulePeriodicity);
            }
        }
        // From here on the key holds milliseconds; the watcher therefore runs this method on a
        // freshly read copy before comparing it with the stored value.
        properties.setProperty("schedule.periodicity", String.valueOf(successiveTaskExecutionTime));
        String reminderTask = properties.getProperty("reminder.periodicity");
        long reminderTaskPeriodicity;
        if (isNullOrEmpty(reminderTask)) {
            LOGGER.log(Level.INFO, "Reminder periodicity value is not specified, taking 60 minutes as default value.");
            reminderTaskPeriodicity = 60;
        } else {
            reminderTaskPeriodicity = Long.parseLong(reminderTask);
            // Reminder values outside 1..60 minutes become 60; the value is stored in minutes and
            // converted in schedule.
            if (reminderTaskPeriodicity <= 0 || reminderTaskPeriodicity > 60) {
                LOGGER.log(Level.INFO, "Reminder periodicity value should be specified between 1 and 60 inclusively, taking 60 minutes as default value.");
                reminderTaskPeriodicity = 60;
            }
        }
        properties.setProperty("reminder.periodicity", String.valueOf(reminderTaskPeriodicity));
    }


    /**
     * Reads the UpdateManager-Version attribute from the manifest of the jar that holds the
     * UpdateManager class. It returns -1 when the location is unknown, the jar cannot be opened or
     * the attribute is missing, and -1 fails the version check in validate. A URI syntax error is
     * rethrown unchecked.
     */
    private int getUpdateManagerVersion() {
        URL umJar = UpdateManager.class.getProtectionDomain().getCodeSource().getLocation();
        URI umJarURI = null;
        if (umJar != null) {
            try {
                umJarURI = umJar.toURI();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            if (umJarURI != null) {
                try {
                    // URI.getPath returns the decoded path, so a jar under a directory whose name
                    // contains spaces still opens.
                    try (JarFile jarFile = new JarFile(umJarURI.getPath())) {
                        String version = jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");
                        if (version != null) {
                            return Integer.parseInt(version);
                        }
                        return -1;
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the pluggable parts named in the properties through the context class loader and
     * their no-argument constructors. Any failure, such as a missing class or one of the wrong
     * type, is wrapped in a DeltaAgentException with INITIALIZATION_ERROR, which leaves the
     * constructor.
     */
    private void init() {
        keyStoreDir = new File(server_home + File.separator + "conf").getAbsolutePath();
        try {
            component = VersioningService.getInstance().getComponent(DeltaAgentUtil.getProductName());
            skipPendingHotswapCheck = properties.getProperty("skip.pending.hotswap").equalsIgnoreCase("true");
            String userInputProviderClass = properties.getProperty("input.provider.class");
            // There is no type check here: a class that is not an AgentInputProvider fails with
            // ClassCastException, which the handler below wraps.
            agentInputProvider = (AgentInputProvider) Thread.currentThread().getContextClassLoader().loadClass(userInputProviderClass).getDeclaredConstructor().newInstance();
            String patchInfoValidatorClass = properties.getProperty("patchinfo.validator.class");
            if (!isNullOrEmpty(patchInfoValidatorClass)) {
                patchInfoValidator = (PatchInfoValidator) Thread.currentThread().getContextClassLoader().loadClass(patchInfoValidatorClass).getDeclaredConstructor().newInstance();
            }
            String patchInstallerTaskClass = properties.getProperty("patchinstaller.class");
            // The type is checked only after construction, so the named class's constructor runs
            // even when the class has the wrong type.
            Object instance = Thread.currentThread().getContextClassLoader().loadClass(patchInstallerTaskClass).getDeclaredConstructor().newInstance();
            if (!(instance instanceof PatchInstallerTask)) {
                throw new IllegalArgumentException("The className value specified for the property patchinstaller.class must be an instance of com.zoho.delta.agent.PatchInstallerTask");
            }
            patchInstallerTask = (PatchInstallerTask) instance;

            // When the key is missing, DefaultProxyProvider is loaded; only a key set to a blank
            // value leaves proxyProvider null.
            String proxyClass = properties.getProperty("proxyprovider.class","com.zoho.delta.agent.DefaultProxyProvider");
            if (!isNullOrEmpty(proxyClass)) {
                instance = Thread.currentThread().getContextClassLoader().loadClass(proxyClass).getDeclaredConstructor().newInstance();
                if (!(instance instanceof ProxyProvider)) {
                    throw new IllegalArgumentException("The className value specified for the property ProxyProvider.class must be an instance of com.zoho.delta.agent.ProxyProvider");
                }
                proxyProvider = (ProxyProvider) instance;
            }
        } catch (Exception e) {
            throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Publishes NO_PATCH_ROUTE_TO_LATEST for an empty route, or SHORTEST_PATH with the route, and
     * returns whether the route can be used. It is called each time the route is recomputed.
     */
    private boolean isValidPathExist(List<PatchInfo> patchInfoList, String baseVersion, String latestVersion) {
        if (patchInfoList.isEmpty()) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.NO_PATCH_ROUTE_TO_LATEST);
            patchStatus.setPatchInfoList(patchInfoList);
            patchStatus.setMessage("No shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion));
            DeltaAgentUtil.publish(patchStatus);
            return false;
        }
        patchStatus = new PatchStatus(DeltaAgentStatusCode.SHORTEST_PATH);
        patchStatus.setPatchInfoList(patchInfoList);
        patchStatus.setMessage("Shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion).concat(" is available"));
        DeltaAgentUtil.publish(patchStatus);
        return true;
    }

    /**
     * Runs one scheduled sync. Only a complete automatic sync leads to a hot-swap attempt and
     * scheduling. Otherwise, if patches from an earlier sync remain in patchList but no install
     * time is set, they are scheduled again. Any exception deletes the whole patches directory,
     * and the permit and flag are reset in finally.
     */
    void autoSync() {
        try {
            // Unlike the watcher, the timer task waits for the permit, so a sync delayed by a
            // reload still runs.
            SEMAPHORE.acquireUninterruptibly();
            syncCertificatesAndPatches();
            if (isAutoSyncSuccessForSchedule) {
                applyHotSwap();
                schedule();
            } else {
                // getInstance returns null until some schedule call has created a TaskScheduler,
                // and that case also triggers rescheduling.
                TaskScheduler scheduler = TaskScheduler.getInstance();
                if (!patchList.isEmpty() && (scheduler == null || scheduler.getCurrentPatchApplyTime() == null)) {
                    LOGGER.log(Level.INFO, "Calling schedule again as schedule date is null.");
                    schedule();
                }
            }
        } catch (Exception e) {
            // Deleting the directory also removes patches.props and the pause marker file, so the
            // next sync cannot reuse earlier downloads.
            DeltaAgentUtil.delete(new File(server_home + File.separator + "patches"));
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            SEMAPHORE.release();
            // Cleared here so that a following run that ends early does not act on this run's
            // success.
            isAutoSyncSuccessForSchedule = false;
        }
    }

    /**
     * Performs one sync: reachability check, certificate sync, patch list fetch and filtering,
     * route search, download, checksum, self-signed consent, integrity and EULA checks, and
     * finally recording the route in patchList. Early returns leave isAutoSyncSuccessForSchedule
     * false, so autoSync neither hot-swaps nor schedules. Failures propagate as exceptions to the
     * caller.
     */
    void syncCertificatesAndPatches() throws Exception {
        Map<String, String> agentManifestProperties = DeltaAgentUtil.getAgentManifestProperties(properties);
        String instanceConfigPath = server_home + File.separator + "conf" + File.separator + "um_instance.config";
        // The keystore password comes from the update manager's um_instance.config in the conf
        // directory.
        InstanceConfig instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
        String keyStorePassword = instanceConfig.getKeyStorePassword();
        String productName = DeltaAgentUtil.getProductName();
        String resourceUrl = DeltaAgentUtil.getResourceUrl();

        ProxyProperties proxy = DeltaAgentUtil.getProxy(proxyProvider);

        // Marker file created at the end of a sync when on.restart.pause.agent.patching is true.
        // While it exists, automatic syncs neither reuse nor re-download patches, and the route
        // waits in tempPatchInfo.
        Path pausePatching = Paths.get(server_home, "patches", "pause_agent_patching");
        // An unreachable site ends the sync without an exception, so autoSync keeps the patches
        // directory and patchList.
        if (!isURLAccessible(resourceUrl + "/" + "product.manifest",proxy)) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
            patchStatus.setMessage("Resource site is not reachable at a moment.");
            DeltaAgentUtil.publish(patchStatus);
            return;
        }
        String location = getProductLocation(resourceUrl, productName,proxy);
        // Certificates are skipped only when sync.certificates is false and the sync is automatic;
        // an on-demand sync always syncs them.
        if (!onDemandSync && !Boolean.parseBoolean(properties.getProperty("sync.certificates", "true"))) {
            LOGGER.log(Level.INFO, "Sync certificates is turned off. So skipping the sync for certificates.");
        } else {
            String defaultCertPath = "certificate.manifest";
            // Cleared before the two calls, so lists from an earlier sync cannot protect a
            // certificate from removal.
            aggregatorCertInfoMap.clear();
            LOGGER.log(Level.INFO, "Common certificate sync started...");
            syncCertificates(keyStorePassword, defaultCertPath, null, resourceUrl, proxy);
            LOGGER.log(Level.INFO, "Common certificate sync completed...");

            LOGGER.log(Level.INFO, "Product specific certificates sync process started...");
            // The product certificate manifest name is derived from the product manifest:
            // products/abc.manifest becomes products/abc-certificate.manifest. Any other location,
            // including null, is passed unchanged.
            syncCertificates(keyStorePassword, ((location != null) && location.endsWith(".manifest")) ? location.replace(".manifest", "-certificate.manifest") : location, agentManifestProperties, resourceUrl, proxy);
            LOGGER.log(Level.INFO, "Product specific certificates sync process completed...");
            removeCertificates(keyStoreDir, keyStorePassword, aggregatorCertInfoMap);
        }
        // The patch list is fetched even when certificate sync is off; the manifest properties are
        // passed as a copy.
        List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, new LinkedHashMap<>(agentManifestProperties), location, productName, proxy);
        // Filtering is skipped only for an on-demand sync with sync.patches exactly none, which
        // then sees the full list; every other case goes through filterAndGet.
        if (!properties.getProperty("sync.patches", "emergency").equals("none") || !onDemandSync) {
            patchInfoList = filterAndGet(patchInfoList);
        }
        LOGGER.log(Level.INFO, "Incoming patch information from patch Server : {0}.", patchInfoList);
        // Validation runs unless the list is empty and sync.patches is exactly none.
        if (!patchInfoList.isEmpty() || (!properties.getProperty("sync.patches", "emergency").equals("none"))) {
            PatchUpdaterUtil.validatePatchReliability(patchInfoList);
            DeltaAgentUtil.validatePatches(patchInfoList);
            if (patchInfoValidator != null) {
                patchInfoList = patchInfoValidator.getValidPatches(patchInfoList);
            }
        }
        String baseVersion = component.version();
        // The component acts as the version comparator. With no patches, latestVersion equals the
        // base version, and the sync reports up to date.
        Optional<String> version = patchInfoList.stream().map(PatchInfo::getPatchVersion).max(component);
        String latestVersion = version.orElse(baseVersion);
        // Comparing with VersioningService to confirm whether latest patch on server is in latest version on client side
        if (baseVersion.equals(latestVersion)) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.UP_TO_DATE);
            patchStatus.setMessage("No Upgrades available at a moment, Product is in latest version only");
            DeltaAgentUtil.publish(patchStatus);
            return;
        }
        DeltaAgentUtil.validatePatches(patchInfoList);
        ShortestPath sp;
        List<PatchInfo> metaPatchInfoList = new ArrayList<>(1);
        // Checking whether the patches are already downloaded before.
        File patchesFile = new File(server_home + File.separator + "patches" + File.separator + "patches.props");
        // Earlier downloads are considered only for automatic syncs with a non-empty patches.props
        // and no pause marker. Otherwise metaPatchInfoList stays empty, and every consent below is
        // asked again.
        if (patchesFile.exists() && (patchesFile.length() > 0) && !onDemandSync && !Files.exists(pausePatching)) {
            File[] patchFiles = new File(patchesFile.getParent()).listFiles();
            metaPatchInfoList = DeltaAgentUtil.readPatchMetaInfo(patchesFile);
            if (patchFiles != null) {
                List<String> ppmFilesList = Arrays.stream(patchFiles).map(File::getName).filter(str -> str.endsWith(".ppm"))
                        .collect(Collectors.toList());
                if (!ppmFilesList.isEmpty()) {
                    // Each .ppm file is tested with UpdateManager.isPatchAppliedSuccessfully;
                    // applied ones are deleted, and patches.props is rewritten without them.
                    List<String> alreadyAppliedPatches = ppmFilesList.stream().map(str -> Paths.get(patchesFile.getParentFile().toString(), str))
                            .filter(UpdateManager::isPatchAppliedSuccessfully)
                            .map(path -> path.getFileName().toString())
                            .collect(Collectors.toList());
                    if (!alreadyAppliedPatches.isEmpty()) {
                        List<PatchInfo> updatedMetaPatchInfoList = new ArrayList<>(1);
                        metaPatchInfoList.stream().filter(metaPatch -> !alreadyAppliedPatches.contains(metaPatch.getFileName()))
                                .forEachOrdered(updatedMetaPatchInfoList::add);
                        alreadyAppliedPatches.forEach(str -> delete(new File(patchesFile.getParentFile().toString() + File.separator + str)));
                        DeltaAgentUtil.storePatchMetaInfo(patchesFile, updatedMetaPatchInfoList);
                    }
                    // A hot-swapped patch whose .ppm file is still present blocks new upgrades
                    // until a restart, unless skip.pending.hotswap is true.
                    if (!skipPendingHotswapCheck && metaPatchInfoList.stream().anyMatch(hotSwapPatch -> hotSwapPatch.isHotSwapped() && ppmFilesList.contains(hotSwapPatch.getFileName()))) {
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_HOTSWAP_PATCH_INSTALLATION);
                        patchStatus.setMessage("Please restart to apply hotSwapped ppm before looking for new upgrades");
                        patchStatus.setPatchInfoList(metaPatchInfoList);
                        DeltaAgentUtil.publish(patchStatus);
                        return;
                    }
                    if (!patchInfoList.isEmpty() && !metaPatchInfoList.isEmpty()) {
                        // If every incoming patch is already listed in patches.props, the
                        // downloads are reused and the sync ends. This test relies on PatchInfo
                        // equality and hashing.
                        if (new HashSet<>(metaPatchInfoList).containsAll(patchInfoList)) {
                            patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_PATCH_INSTALLATION);
                            patchStatus.setMessage("New Upgrades are already downloaded and ready to install");
                            patchStatus.setPatchInfoList(metaPatchInfoList);
                            DeltaAgentUtil.publish(patchStatus);
                            return;
                        }
                    }

                }
            }
        }
        // Later steps work only on the route returned here, not on the full fetched list.
        sp = new ShortestPath(patchInfoList, baseVersion, latestVersion, component);
        patchInfoList = sp.getShortestPath();
        // An empty route publishes NO_PATCH_ROUTE_TO_LATEST and ends the sync without an error.
        if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
            return;
        }
    // To schedule the patches downloaded previously
        if (Files.exists(pausePatching) && !onDemandSync) {
            LOGGER.info("As the patches were already downloaded, will call the schedule for patches");
            // The route is parked and the list cleared, so the download, checksum, consent,
            // integrity and EULA loops below do nothing; schedule restores the route.
            tempPatchInfo.addAll(patchInfoList);
            patchInfoList.clear();
        }
        int patchRetryDownloadCount = Integer.parseInt(properties.getProperty("patch.retry.download.count"));
        try {
            // Downloads into the patches directory with the configured retry count; any failure
            // becomes PATCH_DOWNLOAD_RETRY_COUNT_EXCEED.
            DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), patchInfoList, patchRetryDownloadCount, proxyProvider);
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_DOWNLOADED);
            patchStatus.setMessage("Patch(s) are downloaded and ready to install");
            patchStatus.setPatchInfoList(patchInfoList);
            DeltaAgentUtil.publish(patchStatus);
        } catch (Exception io) {
            throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", io);
        }
        int patchRetryValidateCount = Integer.parseInt(properties.getProperty("patch.retry.validate.count"));
        // Validating checksum for the downloaded patches.
        for (PatchInfo patch : patchInfoList) {
            // Each mismatch deletes the file, downloads it again and uses one attempt. With a
            // count of 2: mismatch, re-download, 1 left; mismatch, re-download, 0 left; the loop
            // ends and CHECKSUM_VALIDATION_FAILED is thrown. A match publishes CHECKSUM_VALIDATED
            // and moves to the next patch.
            int retryValidateCount = patchRetryValidateCount;
            String patchLocation = patchesFile.getParent() + File.separator + patch.getFileName();
            File file = new File(patchLocation);
            while (retryValidateCount > 0) {
                String fileCheckSum;
                try {
                    fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
                } catch (IOException ioe) {
                    throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, ioe.getMessage());
                }
                // The values are compared with String.equals, so the computed checksum must match
                // the server value exactly, including letter case.
                if (!fileCheckSum.equals(patch.getCheckSum())) {
                    LOGGER.log(Level.INFO, "Deleting a patch file {0}", file);
                    delete(file);
                    try {
                        DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), Collections.singletonList(patch), patchRetryDownloadCount, proxyProvider);
                        retryValidateCount -= 1;
                    } catch (Exception io) {
                        throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", io);
                    }
                } else {
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.CHECKSUM_VALIDATED);
                    patchStatus.setMessage("Checksum verified for the patch : " + file.getCanonicalPath());
                    patchStatus.setPatchLocation(file.getCanonicalPath());
                    patchStatus.setPatchInfoList(Collections.singletonList(patch));
                    DeltaAgentUtil.publish(patchStatus);
                    break;
                }
            }
            // A match breaks out while attempts remain above zero, so zero here means the loop ran
            // out of attempts.
            if (retryValidateCount == 0) {
                throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, "Checksum validation failed for the patch :" + file.getCanonicalPath());
            }
        }
        List<PatchInfo> patchesToBeDeleted = new ArrayList<>();
        // File names whose self-signed consent is already recorded in patches.props; this is empty
        // when earlier downloads were not reused.
        List<String> selfSignedPatches = metaPatchInfoList.stream()
                .filter(PatchInfo::isPatchConsentObtained).map(PatchInfo::getFileName)
                .collect(Collectors.toList());
        // Validating self signed patch and prompting the user to give a consent.
        for (PatchInfo patchInfo : patchInfoList) {
            String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            if (selfSignedPatches.contains(patchInfo.getFileName())) {
                LOGGER.log(Level.INFO, "Skipping self-signed patch consent for the patch : {0} " +
                        "as it was already obtained", patchLocation);
                continue;
            }
            // Archives not signed by a trusted certificate need consent. The answer is audited,
            // and the patch is marked as asked whatever the answer.
            if (!JarSignerUtils.isTrustedArchive(patchLocation)) {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_CONSENT);
                patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent as patch file is signed using self-signed certificate");
                patchStatus.setPatchLocation(patchLocation);
                patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                DeltaAgentUtil.publish(patchStatus);
                boolean consent = agentInputProvider.getSelfSignedPatchConsent(patchInfo);
                DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for using self-signed patch : " + patchLocation));
                patchInfo.setPatchConsent();
                if (!consent) {
                    String message = "The self-signed patch identified by name : " + patchInfo.getFileName() + " is " +
                            "deleted from patches folder as end-user consent turns negative";
                    // The rejected file is deleted here and dropped from the route below.
                    DeltaAgentUtil.delete(new File(patchLocation));
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_DELETED);
                    patchStatus.setMessage(message);
                    patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                    patchStatus.setPatchLocation(patchLocation);
                    DeltaAgentUtil.publish(patchStatus);
                    patchesToBeDeleted.add(patchInfo);
                }
            }
        }
        // Removing rejected patches may break the chain of versions, so the route is searched
        // again over the remaining patches; if no route remains, the sync ends.
        if (!patchesToBeDeleted.isEmpty()) {
            patchInfoList.removeAll(patchesToBeDeleted);
            sp = new ShortestPath(patchInfoList, baseVersion, latestVersion, component);
            patchInfoList = sp.getShortestPath();
            if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
                LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding self-signed patches.");
                return;
            }
        }
        for (PatchInfo patchInfo : patchInfoList) {
            String downloadLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            File file = new File(downloadLocation);
            // Each patch is checked against the keystore synced above. Any state other than
            // SUCCESS aborts the sync, and autoSync then deletes the patches directory.
            PatchIntegrityState pis = PatchIntegrityVerifier.verifyPatch(file.getCanonicalPath(), keyStoreDir, keyStorePassword);
            LOGGER.log(Level.INFO, "Patch integrity state :{0} for patch file : {1}.", new Object[]{pis, file.getCanonicalPath()});
            if (pis == PatchIntegrityState.SUCCESS) {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED);
                patchStatus.setMessage("Patch integrity validation passed for the patch : " + file.getCanonicalPath());
                patchStatus.setPatchLocation(file.getCanonicalPath());
                patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                DeltaAgentUtil.publish(patchStatus);
            } else {
                throw new DeltaAgentException(DeltaAgentException.PATCH_INTEGRITY_VALIDATION_FAILED, "Integrity validation failed for the patch " + file.getCanonicalPath());
            }
        }
        // Reading EULA type and getting consent in case of user end EULA patches
        patchesToBeDeleted.clear();
        List<String> eulaConsentedPatches = metaPatchInfoList.stream()
                .filter(PatchInfo::isEULAConsentObtained).map(PatchInfo::getFileName)
                .collect(Collectors.toList());
        for (PatchInfo patchInfo : patchInfoList) {
            String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            if (eulaConsentedPatches.contains(patchInfo.getFileName())) {
                LOGGER.log(Level.INFO, "Skipping getting EULA consent for patch : {0} as it was already obtained.", patchLocation);
                continue;
            }
            // A null result needs no consent.
            EULA eula = EULAUtils.getEULA(server_home, new File(patchLocation).getCanonicalPath());
            if (eula != null) {
                String code = eula.getEULAConstant().getCode();
                // Only the codes EULA01 and EULA03 ask for consent; other codes pass without a
                // prompt.
                if (code.equals("EULA01") || code.equals("EULA03")) {
                    LOGGER.log(Level.INFO, "Going to get consent for EULA included in the patch : {0}", patchLocation);
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.EULA_CONSENT);
                    patchStatus.setMessage("Warning : Patch file downloaded from patch server contains EULA which needs to be read & accepted before proceeding.");
                    patchStatus.setPatchLocation(patchLocation);
                    DeltaAgentUtil.publish(patchStatus);
                    // The EULA path is set on the PatchInfo that is handed to the input provider.
                    patchInfo.setEulaFilePath(eula.getEULAPath().normalize().toString());
                    boolean consent = agentInputProvider.getEULAConsentForPatch(patchInfo);
                    DeltaAgentUtil.audit(eula.getEULAConstant().getMessage());
                    DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for EULA for the patch : " + patchLocation));
                    patchInfo.setEULAConsent(consent);
                    if (!consent) {
                        LOGGER.log(Level.INFO, "The patch identified by name : {0} is deleted from patches folder as EULA consent turns negative", patchInfo.getFileName());
                        DeltaAgentUtil.delete(new File(patchLocation));
                        patchesToBeDeleted.add(patchInfo);
                    }
                }
            }
        }
        if (!patchesToBeDeleted.isEmpty()) {
            patchInfoList.removeAll(patchesToBeDeleted);
            sp = new ShortestPath(patchInfoList, baseVersion, latestVersion, component);
            patchInfoList = sp.getShortestPath();
            if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
                LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding EULA rejected patches.");
                return;
            }
        }
        String patchesDir = patchesFile.getParent();
        // When on.restart.pause.agent.patching is true, the marker file is created; createNewFile
        // returns false, which is logged, when the file already exists.
        if (Boolean.parseBoolean(properties.getProperty("on.restart.pause.agent.patching","false"))) {
            File restartTouchFile = Paths.get(patchesDir, "pause_agent_patching").toFile();
            LOGGER.log(Level.INFO, "Create restart touch file to restrict apply of patches during server restart  :: {0}", restartTouchFile.createNewFile());

        }
        // Reached only when every step passed; an on-demand sync leaves the success flag false.
        patchList = patchInfoList;
        isAutoSyncSuccessForSchedule = !onDemandSync;

        // Writing patch details in the patches.props if autosync job is triggered on demand.
        if (onDemandSync && !patchList.isEmpty()) {
            DeltaAgentUtil.storePatchMetaInfo(patchesFile, patchList);
        }
    }

    /**
     * Applies the synced patches at runtime, but only if every patch in patchList is hot-swappable
     * and the user consents. Each patch then passes allowPatchUpgrade, preInvoke, applyHotswap and
     * postInvoke on a new handler, and failures revert in reverse order. The first failure stops
     * the loop and leaves the remaining patches for the scheduled install; an on-demand sync
     * rethrows it.
     */
    void applyHotSwap() throws Exception {
        boolean hotswapCheck = false;
        String patchesDir = Paths.get(server_home, "patches").toString();
        if (!patchList.isEmpty()) {
            // A check that throws counts as not hot-swappable, so one unreadable file disables hot
            // swap for the whole list.
            hotswapCheck = patchList.stream().map(patch -> new File(patchesDir + File.separator + patch.getFileName())).allMatch(patch -> {
                try {
                    return PatchUpdaterUtil.isHotSwappable(patch);
                } catch (Exception e) {
                    return false;
                }
            });
        }
        if (hotswapCheck) {
            // The provider receives a read-only view, so it cannot change patchList.
            List<PatchInfo> patchInfoCopy = Collections.unmodifiableList(patchList);
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_CONSENT);
            patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent before proceeding HotSwap");
            patchStatus.setPatchInfoList(patchInfoCopy);
            DeltaAgentUtil.publish(patchStatus);
            boolean consent = agentInputProvider.getHotswapConsent(patchInfoCopy);
            DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for HotSwapping patches : " + patchList.stream().map(PatchInfo::getFileName).collect(Collectors.joining(","))));
            if (consent) {
                for (PatchInfo patchInfo : patchList) {
                    File ppmFile = new File(patchesDir + File.separator + patchInfo.getFileName());
                    HotSwapInstaller hotSwapInstaller = new HotSwapInstaller(server_home, ppmFile);
                    try {
                        LOGGER.log(Level.INFO, "Initiating Hotswap for the patch : {0}.", patchInfo.getFileName());
                        hotSwapInstaller.loadHotSwapHandlerClassFromPatch(patchInfo.getFileName());
                        // A fresh handler is created for each patch by loading HotSwapHandlerImpl
                        // through the context class loader.
                        HotSwapHandler hotSwapHandler = (HotSwapHandler) Thread.currentThread().getContextClassLoader().loadClass(HotSwapHandlerImpl.class.getName()).getDeclaredConstructor().newInstance();
                        // A false answer is thrown as an exception, so the patch is handled like a
                        // failed hot swap.
                        if (hotSwapHandler.allowPatchUpgrade(UpdateManagerUtil.getInfXmlData(ppmFile.toString()))) {
                            try {
                                hotSwapHandler.preInvoke();
                            } catch (Throwable t) {
                                // A pre-invoke failure reverts only pre-invoke, because no class
                                // has been swapped yet.
                                hotSwapHandler.revertPreInvoke(t);
                                throw new Exception("Error occurred when performing PreInvoke for the patch : " + ppmFile.getName(), t);
                            }
                            List<String> hotSwappedClasses;
                            try {
                                hotSwappedClasses = hotSwapInstaller.applyHotswap();
                            } catch (Exception e) {
                                // A swap failure reverts pre-invoke; the cause is logged but not
                                // chained into the new exception.
                                hotSwapHandler.revertPreInvoke(e);
                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                                throw new Exception("Error occurred when HotSwapping the patch : " + ppmFile.getName());
                            }
                            try {
                                hotSwapHandler.postInvoke();
                            } catch (Throwable t) {
                                // A post-invoke failure undoes all three steps in reverse order:
                                // post-invoke, then the swapped classes, then pre-invoke.
                                hotSwapHandler.revertPostInvoke(t);
                                hotSwapInstaller.revert(hotSwappedClasses);
                                hotSwapHandler.revertPreInvoke(t);
                                throw new Exception("Error occurred when performing PostInvoke for the patch : " + ppmFile.getName(), t);
                            }
                            LOGGER.log(Level.INFO, "Patch : " + ppmFile.getName() + " HotSwapped successfully");
                            // The swapped class names are kept on the PatchInfo that is later
                            // written to patches.props.
                            patchInfo.setHotSwappedClasses(hotSwappedClasses);
                        } else {
                            throw new Exception("Patch Validation denied for HotSwapping the patch : " + ppmFile.getName());
                        }
                    } catch (Exception e) {
                        // Clearing the flag suppresses the success status; patches before the
                        // failed one stay swapped.
                        hotswapCheck = false;
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        LOGGER.log(Level.SEVERE, "Error occurred when trying to Hotswap the patch : {0} at runtime, patch will be applied in scheduled time.", patchInfo.getFileName());
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED);
                        patchStatus.setMessage(e.getMessage());
                        patchStatus.setPatchLocation(ppmFile.getCanonicalPath());
                        patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                        DeltaAgentUtil.publish(patchStatus);
                        if (onDemandSync) {
                            throw e;
                        }
                        break;
                    } finally {
                        // Cleanup runs for every patch attempted, whether it succeeded or failed.
                        hotSwapInstaller.cleanup();
                    }

                }
                if (hotswapCheck) {
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS);
                    patchStatus.setMessage("Patch(es) HotSwapped successfully");
                    patchStatus.setPatchInfoList(patchList);
                    DeltaAgentUtil.publish(patchStatus);
                }
            } else {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
                patchStatus.setMessage("Patch(es) Hotswap attempt skipped as the end-user consent turns negative.");
                patchStatus.setPatchInfoList(patchList);
                DeltaAgentUtil.publish(patchStatus);
            }
        } else {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
            patchStatus.setMessage("Patch(es) Hotswap attempt skipped as there is no possibility of Hot-swapping.");
            patchStatus.setPatchInfoList(patchList);
            DeltaAgentUtil.publish(patchStatus);
        }
        // On-demand syncs rewrite patches.props here, so the file includes the hot-swap result.
        if (onDemandSync && !patchList.isEmpty()) {
            File patchesFile = new File(server_home + File.separator + "patches" + File.separator + "patches.props");
            DeltaAgentUtil.storePatchMetaInfo(patchesFile, patchList);
        }
    }

    /**
     * Writes patches.props from patchList after tempPatchInfo is moved back with the pause marker,
     * so the file names the patches that are scheduled. When the patches directory is missing,
     * nothing is scheduled.
     */
    void schedule() throws Exception{
        if (!Files.exists(Paths.get(server_home, "patches"))) {
            return;
        }
        Path patchesFile = Paths.get(server_home, "patches", "patches.props");
        Path pausePatching = Paths.get(server_home, "patches", "pause_agent_patching");
        if (Files.exists(pausePatching) && !tempPatchInfo.isEmpty() && patchList.isEmpty() && !onDemandSync) {
            LOGGER.info("Going to set patchinfo list for the patches downloaded as they are ready to be scheduled.");
            patchList.addAll(tempPatchInfo);
            tempPatchInfo.clear();
        }
        DeltaAgentUtil.storePatchMetaInfo(patchesFile.toFile(), patchList);
        // When this is null, the time from the input provider is used without the deadline loop
        // below.
        LocalDateTime minPatchValidity = DeltaAgentUtil.getMinPatchValidity(patchList);
        long reminderTaskPeriodicity = Long.parseLong(properties.getProperty("reminder.periodicity"));
        // Stored in minutes and used in milliseconds: 60 becomes 3600000.
        reminderTaskPeriodicity = TimeUnit.MINUTES.toMillis(reminderTaskPeriodicity);
        TaskScheduler task = TaskScheduler.getInstance();
        // An existing scheduler is updated in place: it gets the new reminder period, and its
        // timer is shut down when the earliest validity has changed.
        if (task != null) {
            if (task.getReminderPeriodicity() != reminderTaskPeriodicity) {
                task.updateReminderPeriodicity(reminderTaskPeriodicity);
                LOGGER.info("Task reminder period updated.");
            }
            if (minPatchValidity != null) {
                if (task.getMinPatchValidity() == null || (task.getMinPatchValidity().compareTo(minPatchValidity) != 0)) {
                    String message = "Current installer task cancelled, new installer task will be scheduled with new schedule time.";
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_CANCELLED);
                    patchStatus.setMessage(message);
                    DeltaAgentUtil.publish(patchStatus);
                    task.shutDownTimer();
                }
            }
            // If an install time is still set after that, the new patches join the existing
            // schedule and no new time is asked for.
            if (task.getCurrentPatchApplyTime() != null) {
                String message = "Installer task already scheduled and new patch(es) will get installed cumulatively with old scheduled time, hence task scheduling is skipped.";
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED);
                patchStatus.setMessage(message);
                DeltaAgentUtil.publish(patchStatus);
                return;
            }
        } else {
            // The first schedule creates the scheduler with the deadline, the reminder period and
            // the installer task.
            task = new TaskScheduler(minPatchValidity, reminderTaskPeriodicity, patchInstallerTask);
        }
        // A null answer skips scheduling; a later autoSync whose sync does not complete schedules
        // again while no install time is set.
        LocalDateTime scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, simpleDateFormat);
            if (scheduledDate != null) {
                if (minPatchValidity != null) {
                    LOGGER.log(Level.INFO, "Patch(es) should be applied before {0}", minPatchValidity);
                    // Asks again until the time is neither after the deadline nor in the past.
                    // Example: with a deadline of 18:00 and now 10:00, 19:00 is refused, 09:00 is
                    // refused and 15:00 is accepted.
                    do {
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
                        patchStatus.setScheduledTime(scheduledDate);
                        if (scheduledDate.isAfter(minPatchValidity)) {
                            patchStatus.setMessage("One of the ppm's have patch validity shorter than the scheduled time");
                            DeltaAgentUtil.publish(patchStatus);
                            scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, simpleDateFormat);
                        } else if (LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate)) {
                            patchStatus.setMessage("The patch installation time should be strictly later than the current time");
                            DeltaAgentUtil.publish(patchStatus);
                            scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, simpleDateFormat);
                        }
                    } while (scheduledDate.isAfter(minPatchValidity) || LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate));
                }
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED);
                patchStatus.setMessage("Patch installation task is scheduled at ".concat(scheduledDate.toString()));
                patchStatus.setScheduledTime(scheduledDate);
                patchStatus.setPatchInfoList(patchList);
                DeltaAgentUtil.publish(patchStatus);
                // The reminder is one reminder period before the install: an install at 15:00 with
                // 60 minutes gives 14:00. If that moment has passed, only the install is
                // scheduled.
                LocalDateTime reminderDate = scheduledDate.minus(reminderTaskPeriodicity, ChronoUnit.MILLIS);
                if (LocalDateTime.now(ZoneId.systemDefault()).isAfter(reminderDate)) {
                    LOGGER.log(Level.INFO, "Reminder task scheduling time specified should be greater than current time, skipping reminder task.");
                    task.schedule(scheduledDate, false);
                } else {
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_REMINDER_TASK_SCHEDULED);
                    patchStatus.setMessage("Patch reminder task is scheduled at ".concat(reminderDate.toString()));
                    patchStatus.setReminderTime(reminderDate);
                    DeltaAgentUtil.publish(patchStatus);
                    task.schedule(scheduledDate, true);
                }
            } else {
                LOGGER.log(Level.INFO, "Skipping the scheduling of patches as the scheduled date is set as null.");
            }
    }

    /**
     * Timer task that runs autoSync on each tick unless an on-demand sync is in progress; a
     * skipped tick is not made up.
     */
    final class DeltaAgentTimer extends TimerTask {

        @Override
        public void run() {
            if (!onDemandSync) {
                autoSync();
            } else {
                LOGGER.log(Level.INFO, "OnDemand Sync is running, cannot auto-sync at this time.");
            }
        }
    }

    /**
     * Applies sync.patches. With all, every patch is kept; with none, the list is empty; any other
     * value, including the default emergency, keeps patches whose type is Security, ignoring case.
     * Null or empty input gives an empty list. Example: types Security, Feature and security under
     * emergency keep the first and third.
     */
    private List<PatchInfo> filterAndGet(List<PatchInfo> patchInfoList) {
        if (patchInfoList != null && !patchInfoList.isEmpty()) {
            String patchesSync = properties.getProperty("sync.patches", "emergency");
            boolean allPatchesSync = false;
            boolean emergencyPatchesSync = true;
            if (patchesSync.equalsIgnoreCase("all")) {
                allPatchesSync = true;
            } else {
                if (patchesSync.equalsIgnoreCase("none")) {
                    emergencyPatchesSync = false;
                } else {
                    allPatchesSync = false;
                    emergencyPatchesSync = true;
                }
            }
            if (allPatchesSync) {
                LOGGER.log(Level.INFO, "Patches sync is turned on, so skipping the filter of patches.");
                return patchInfoList;
            }
            if (emergencyPatchesSync) {
                LOGGER.log(Level.INFO, "Emergency patches sync is turned on and other patches sync is turned off, so filtering emergency patches for download.");
                return patchInfoList.stream().filter(patchInfo -> patchInfo.getPatchType().equalsIgnoreCase("Security")).collect(Collectors.toList());
            }
        }
        LOGGER.log(Level.INFO, "Returning empty Patch(es) list. Reason :: The patch(es) might not be uploaded/associated in patch server, "
                + "or the product might be in latest version, or \"sync.patches\" property might be turned off.");
        return Collections.emptyList();
    }

    /**
     * Constructs the agent on first use; the constructor stores itself in deltaAgent, so later
     * calls return it. An instance whose construction returned early is still the one stored.
     */
    static DeltaAgent getInstance() {
        if (deltaAgent == null) {
            return (deltaAgent = new DeltaAgent());
        }
        return deltaAgent;
    }

    /**
     * Set before an on-demand sync, so timer ticks skip and the sync takes its on-demand branches;
     * turnOffSyncOnDemand must follow, or automatic syncs stay skipped.
     */
    void turnOnSyncOnDemand() {
        onDemandSync = true;
    }

    void turnOffSyncOnDemand() {
        onDemandSync = false;
    }

    /**
     * Static, so onMessage can check it before constructing; it reflects whether construction has
     * ever begun in this process.
     */
    public static boolean isRunning() {
        return isRunning;
    }
}
