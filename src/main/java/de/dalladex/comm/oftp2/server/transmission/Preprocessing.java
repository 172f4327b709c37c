/*
 * Runs as a Runnable that rewrites an outbound transmission's file in place through a fixed chain:
 * optional EBCDIC/ASCII conversion, CMS signing, ZLIB compression, CMS encryption, and a file hash
 * when a signed EERP is requested. Each step moves the current file to a sibling ".processing"
 * file, streams it into a new file at the transmission's path, and then deletes the temporary
 * file, so each step reads the previous step's output. Each step returns a boolean, and the first
 * false skips all later steps and marks the send state as failed. Afterwards the transmission is
 * written through a database connection with auto-commit off, its full size is set to the
 * processed file size, and connected clients are told to refresh their transmission list.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.comm.oftp2.util.ByteArrayUtil;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.ebcdicascii.ASCII2EBCDIC;
import de.dalladex.util.ebcdicascii.EBCDIC2ASCII;
import de.dalladex.util.security.BCCryptoHelper;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class takes a transmission and applies all selected pre processings
 * (conversion, sign, compression, encryption)
 *
 */
public class Preprocessing implements Runnable {

    /**
     * The transmission whose file path stays the same while every step replaces the file's
     * content, and whose state fields (record format, cipher suite, hash, send state) this class
     * updates.
     */
    private final Transmission transmission;
    private final Logger logger;
    private final CertificateManager certificateManager;
    private final ClientServer clientServer;
    private final IDBDriverManager dbDriverManager;
    /**
     * Shared by all instances and loaded once in the static block; every log and module text below
     * is looked up in it by key.
     */
    private final static MecResourceBundle rb;
    private final static String MODULE_NAME;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. Sign, compress and encrypt pass the helper true only when
     * the input is strictly smaller, so 3,145,727 bytes gives true and 3,145,728 gives false.
     */
    private final long MAX_IN_MEMORY_PROCESSING_SIZE = 1024 * 1024 * 3;
    /**
     * Built from the same driver manager in the constructor and read only for the
     * "logprepostprocessing" flag, which controls whether skipped steps are logged.
     */
    private final PreferencesOFTP2 preferences;

    static {
        // A missing bundle becomes a RuntimeException, so class initialisation fails before any
        // instance exists; MODULE_NAME is read afterwards because it needs the loaded bundle.
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreprocessing.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        MODULE_NAME = rb.getResourceString("module.name");
    }

    /**
     * Only stores the collaborators and creates the preferences; no file or database work happens
     * until run is called.
     */
    public Preprocessing(Logger logger, Transmission transmission, CertificateManager certificateManager,
            ClientServer clientServer, IDBDriverManager dbDriverManager) {
        this.transmission = transmission;
        this.logger = logger;
        this.certificateManager = certificateManager;
        this.clientServer = clientServer;
        this.dbDriverManager = dbDriverManager;
        this.preferences = new PreferencesOFTP2(this.dbDriverManager);
    }

    /**
     * Processes the pre processing steps (EBCDIC/ASCII conversion, sign, compress,
     * encrypt) on the transmission
     */
    @Override
    public void run() {
        //set the ciphersuite that will be used in this transmission
        String cipherSuite = this.transmission.computeCipherSuite();
        // The cipher suite has to be set before the steps run, because generateHash later reads it
        // back to choose its digest algorithm.
        this.transmission.setCiphersuite(cipherSuite);
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        long filesize = 0;
        try {
            // Size before processing, used only in the start log message; if it cannot be read,
            // the log shows 0.
            filesize = Files.size(this.transmission.getFile());
        } catch (Exception e) {
        }
        //database connection with no auto commit to update the preprocessing state of this transmission
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            // Used only to store the transmission after processing, with auto-commit switched off;
            // the finally block closes it on every path.
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            try {
                // With the HA plugin active, a different start message is logged that takes the
                // extra "COMMUN" argument; processing is otherwise the same.
                if (OFTP2Server.PLUGINS.isActivated("HA")) {
                    this.logger.log(Level.CONFIG, this.rb.getResourceString("preprocessing.start.ha",
                            new Object[]{
                                this.transmission.getFile().toAbsolutePath().toString(),
                                String.valueOf(filesize),
                                "COMMUN"}), this.transmission);
                } else {
                    this.logger.log(Level.CONFIG, this.rb.getResourceString("preprocessing.start",
                            new Object[]{
                                this.transmission.getFile().toAbsolutePath().toString(),
                                String.valueOf(filesize)}), this.transmission);
                }
                this.logger.log(Level.CONFIG, this.rb.getResourceString("start.userdefinedid",
                        new Object[]{
                            this.transmission.getUserdefinedId()}), this.transmission);
                // Builds the text for the record format log message, for example format "V" with
                // length 120 gives "V (120)", while a length of 0 gives just "V".
                StringBuilder recordFormatStr = new StringBuilder();
                recordFormatStr.append(this.transmission.getRecordFormat());
                if (this.transmission.getRecordFormatLength() != 0) {
                    recordFormatStr.append(" (").append(this.transmission.getRecordFormatLength()).append(")");
                }
                this.logger.log(Level.CONFIG, this.rb.getResourceString("start.recordformat",
                        new Object[]{
                            recordFormatStr.toString()}), this.transmission);
                // Called once before any step rewrites the file, while the file still holds its
                // unprocessed content.
                this.transmission.storeTransmissionFileOutboundRaw();
                boolean successfulProcessing = true;
                // Only data transmissions go through the chain. Any other type logs the
                // certificate exchange message, and because successfulProcessing stays true it
                // still reaches the preprocessed state.
                if (this.transmission.getTransmissionType() == Transmission.TRANSMISSIONTYPE_DATA) {
                    //check record format
                    if (this.transmission.isSigned() || this.transmission.isCompressed() || this.transmission.isEncrypted()) {
                        // If any of sign, compress or encrypt is selected, the record format is
                        // forced to "U" with length 0; a format that is already "U" is left alone.
                        if (!this.transmission.getRecordFormat().equals("U")) {
                            this.logger.log(Level.WARNING, this.rb.getResourceString("recordformat.wrong.overwriting"), this.transmission);
                            this.transmission.setRecordFormat("U");
                            this.transmission.setRecordFormatLength(0);
                        }
                    }
                    //Perform ebcdic - ascii conversion
                    if (successfulProcessing && this.transmission.getPreprocessing() != Transmission.PREPOSTPROCESSING_NONE) {
                        successfulProcessing = this.performPreprocessingConversion();
                    }
                    //Signature processing
                    if (successfulProcessing) {
                        if (this.transmission.isSigned()) {
                            successfulProcessing = this.sign();
                        } else {
                            // Skipped steps are logged at FINEST only when the
                            // "logprepostprocessing" preference is on; skipping a step never
                            // changes the result.
                            if (this.preferences.getBoolean("logprepostprocessing")) {
                                String module = this.transmission.getProcessStateLocalized()
                                        + "/" + this.rb.getResourceString("module.signature");
                                this.logger.log(Level.FINEST, this.rb.getResourceString("preprocessing.skip.signature",
                                        module), this.transmission);
                            }
                        }
                    }
                    //Compression processing
                    if (successfulProcessing) {
                        if (this.transmission.isCompressed()) {
                            successfulProcessing = this.compressZLIB();
                        } else {
                            if (this.preferences.getBoolean("logprepostprocessing")) {
                                String module = this.transmission.getProcessStateLocalized()
                                        + "/" + this.rb.getResourceString("module.compression");
                                this.logger.log(Level.FINEST, this.rb.getResourceString("preprocessing.skip.compression",
                                        module), this.transmission);
                            }
                        }
                    }
                    //Encryption processing
                    if (successfulProcessing) {
                        if (this.transmission.isEncrypted()) {
                            successfulProcessing = this.encrypt();
                        } else {
                            if (this.preferences.getBoolean("logprepostprocessing")) {
                                String module = this.transmission.getProcessStateLocalized()
                                        + "/" + this.rb.getResourceString("module.encryption");
                                this.logger.log(Level.FINEST, this.rb.getResourceString("preprocessing.skip.encryption",
                                        module), this.transmission);
                            }
                        }
                    }
                    // The hash runs last, so it covers the final file as it will be sent, after
                    // encryption. It runs only when a signed EERP is requested.
                    if (successfulProcessing) {
                        if (successfulProcessing && this.transmission.isRequestSignedEERP()) {
                            successfulProcessing = this.generateHash();
                        } else {
                            if (this.preferences.getBoolean("logprepostprocessing")) {
                                this.logger.log(Level.FINEST, this.rb.getResourceString("preprocessing.skip.hashgeneration",
                                        this.transmission.getProcessStateLocalized()), this.transmission);
                            }
                        }
                    }
                } else {
                    this.logger.log(Level.CONFIG, this.rb.getResourceString("certexchange.message"), this.transmission);
                }
                //everything has been successfully processed
                if (successfulProcessing) {
                    // Only a fully successful chain moves the transmission to the PREPROCESSED
                    // state under this module's name.
                    this.transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_PREPROCESSED, MODULE_NAME, this.dbDriverManager);
                    this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.moved",
                            this.transmission.getFile().toAbsolutePath().toString()), this.transmission);
                    // A receiver connection mode of 3 selects the message without an outgoing
                    // connection; both branches only log.
                    if (this.transmission.getTransmissionReceiver().getConnectionMode() == 3) {
                        this.logger.log(Level.CONFIG, this.rb.getResourceString("preprocessing.success.no.outconnection",
                                this.transmission.getSessionReceiver().getName()), this.transmission);
                    } else {
                        this.logger.log(Level.CONFIG, this.rb.getResourceString("preprocessing.success.outconnection",
                                this.transmission.getSessionReceiver().getName()), this.transmission);
                    }
                } else {
                    //error has occured, set the error state
                    this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.failed"), this.transmission);
                    // The failing step has already logged its own reason, so the send state gets
                    // only the "PREPROCESSING" origin and an empty detail text.
                    this.transmission.setSendState(this.dbDriverManager,
                            Transmission.SEND_STATE_FAILED, "PREPROCESSING", "");
                }
            } catch (Exception e) {
                // Any exception from the steps or the state changes is reported as a system
                // failure and marks the send state FAILED with the exception class and message.
                // Control then continues, so the state is still stored below.
                SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
                this.transmission.setSendState(this.dbDriverManager,
                        Transmission.SEND_STATE_FAILED, "PREPROCESSING", e.getClass().getName() + ": " + e.getMessage());
            }
            //store the transmission state
            transmissionAccess.updateTransmissionAsTransaction(this.transmission, runtimeConnectionNoAutoCommit);
            //recalculate the file size after processing
            filesize = 0;
            try {
                // The size is read again because signing, compression and encryption change it; if
                // it cannot be read, the full size becomes 0.
                filesize = Files.size(this.transmission.getFile());
            } catch (Exception e) {
            }
            //store the new (processed) file size in the transmission
            this.transmission.setFullsize(filesize);
            //inform clients that the pre processing of this instance is finished
            this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
        } catch (Throwable e) {
            // Catches what the inner block cannot, such as a failure to get the connection or to
            // store the transmission. It is reported only, and the send state is not changed here.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    // Closing is attempted whenever a connection was obtained; a close failure is
                    // reported but not rethrown.
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Creates a SHA-1/SHA-2 hash over the pre processed file, stores this hash
     * in the transmission
     */
    private boolean generateHash() {
        // Reads the whole current file, which after the earlier steps is the signed, compressed or
        // encrypted output, and stores the digest as the virtual file hash.
        this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.hash.start",
                new Object[]{MODULE_NAME, this.transmission.getFile().toAbsolutePath().toString()}), this.transmission);
        BCCryptoHelper helper = new BCCryptoHelper();
        InputStream inStream = null;
        try {
            inStream = Files.newInputStream(this.transmission.getFile());
            // Falls back to SHA-1 when the cipher suite is null or not in the list. "01" and "02"
            // map to SHA-1, "03" and "04" to SHA-256, and "05" and "06" to SHA-512, so for example
            // "04" gives SHA-256.
            String digest = "SHA-1";
            if (this.transmission.getCiphersuite() != null) {
                //select the digest by the ciphersuite
                if (this.transmission.getCiphersuite().equals("01")) {
                    digest = "SHA-1";
                } else if (this.transmission.getCiphersuite().equals("03")) {
                    digest = "SHA-256";
                } else if (this.transmission.getCiphersuite().equals("05")) {
                    digest = "SHA-512";
                } else if (this.transmission.getCiphersuite().equals("02")) {
                    digest = "SHA-1";
                } else if (this.transmission.getCiphersuite().equals("04")) {
                    digest = "SHA-256";
                } else if (this.transmission.getCiphersuite().equals("06")) {
                    digest = "SHA-512";
                }
            }
            // The digest is computed over the whole stream and then logged in hex form; an unknown
            // algorithm name makes getInstance throw, which lands in the catch block.
            this.transmission.setVirtualFileHash(helper.generateFileHash(MessageDigest.getInstance(digest), inStream));
            this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.hash.success",
                    new Object[]{this.transmission.getProcessStateLocalized(),
                        ByteArrayUtil.toHexDisplay(this.transmission.getVirtualFileHash()), digest}), this.transmission);
            return true;
        } catch (Exception e) {
            // Any failure is logged as SEVERE and returns false, so run marks the transmission
            // failed.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("preprocessing.hash.failed",
                    new Object[]{this.transmission.getProcessStateLocalized(), e.getMessage()}), this.transmission);
            return false;
        } finally {
            // The stream is closed in finally; a close failure is reported as a system event but
            // does not change the returned value.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
        }
    }

    /**
     * Does a file conversion from ebcdic to ascii or ascii to ebcdic
     */
    private boolean performPreprocessingConversion() {
        // Without the EBCDIC plugin the file is left unchanged and true is returned, so the chain
        // continues as if the conversion had run.
        if (!OFTP2Server.PLUGINS.isActivated("EBCDIC")) {
            return (true);
        }
        String conversionType = null;
        // Only PREPOSTPROCESSING_ASCII_EBCDIC converts ASCII to EBCDIC; every other mode that
        // reaches here is treated as EBCDIC to ASCII.
        if (this.transmission.getPreprocessing() == Transmission.PREPOSTPROCESSING_ASCII_EBCDIC) {
            conversionType = "ASCII-EBCDIC";
        } else {
            //EBCDIC to ASCII conversion
            conversionType = "EBCDIC-ASCII";
        }
        String moduleName = this.transmission.getProcessStateLocalized() + "/" + this.rb.getResourceString("module.conversion");
        this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.conversion.start",
                new Object[]{
                    moduleName,
                    conversionType,
                    this.transmission.getFile().toAbsolutePath().toString()}), this.transmission);
        Path sourceFile = this.transmission.getFile();
        // For example "/out/data.txt" becomes "/out/data.txt.processing"; the same suffix pattern
        // is used by every step.
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // The move frees the transmission path for the output. REPLACE_EXISTING overwrites a
            // leftover ".processing" file, and from here on the input is read from the temporary
            // file.
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            // CREATE with TRUNCATE_EXISTING gives an empty target even if a file reappeared at the
            // path; SYNC makes each write reach the storage device before it returns.
            outStream = Files.newOutputStream(this.transmission.getFile(),
                    StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            if (this.transmission.getPreprocessing() == Transmission.PREPOSTPROCESSING_ASCII_EBCDIC) {
                // The converter streams from the temporary file into the new file and gets the
                // logger and module name for its own log output.
                ASCII2EBCDIC ascii2ebcdic = new ASCII2EBCDIC(this.logger, moduleName);
                ascii2ebcdic.start(inStream, outStream);
            } else {
                EBCDIC2ASCII ebcdic2ascii = new EBCDIC2ASCII(this.logger, moduleName);
                ebcdic2ascii.start(inStream, outStream);
            }
            outStream.flush();
            this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.conversion.success",
                    new Object[]{
                        moduleName,
                        conversionType}), this.transmission);
            return (true);
        } catch (Throwable e) {
            // Catches Throwable, so even an Error inside the converter is logged and returned as
            // false instead of ending the thread.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("preprocessing.conversion.failed",
                    new Object[]{
                        moduleName,
                        conversionType,
                        e.getMessage()}), this.transmission);
            return (false);
        } finally {
            //close streams
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            // The output is flushed and closed before the temporary file is deleted, so the new
            // file is complete on disk when the step ends.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                //delete the processed file that is not needed anymore
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

    /**
     *
     * Performs a signature (sign) of the file using CMS SignedData
     */
    private boolean sign() {
        // The module name is the localized process state plus the signature module text, and is
        // used as the prefix of every log line in this step.
        String moduleName = this.transmission.getProcessStateLocalized() + "/" + this.rb.getResourceString("module.signature");
        this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.sign.start",
                new Object[]{
                    moduleName,
                    this.transmission.getFile().toAbsolutePath().toString()
                }),
                this.transmission);
        Path sourceFile = this.transmission.getFile();
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            outStream = Files.newOutputStream(this.transmission.getFile(),
                    StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            //this is the sign operation, get the private key and the corresponding certificate
            BCCryptoHelper helper = new BCCryptoHelper();
            Partner localPartner;
            // The signing identity is the transmission sender when that partner is a local
            // identity, and otherwise the session sender.
            if (this.transmission.getTransmissionSender().isLocalIdentity()) {
                localPartner = this.transmission.getTransmissionSender();
            } else {
                localPartner = this.transmission.getSessionSender();
            }
            byte[] fingerprint = localPartner.getCertificateFingerprintSHA1(2);
            // The same fingerprint looks up both the private key and the keystore certificate, so
            // the key and the certificate embedded in the signature come from one entry.
            PrivateKey key = this.certificateManager.getPrivateKeyByFingerprintSHA1(fingerprint);
            KeystoreCertificate cert = this.certificateManager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint);
            //select the signature algorithm
            Partner finalReceiver = this.transmission.getTransmissionReceiver();
            // The algorithm combines the final receiver's signature preference with the key type:
            // "EC" keys get ECDSA and all others get RSA, so a "sha-256" preference with an EC key
            // gives "SHA256WITHECDSA".
            boolean isECKey = cert.getX509Certificate().getPublicKey().getAlgorithm().equals("EC");
            String sigAlgorithm = null;
            if (finalReceiver.getSignatureAlgorithm().equals("sha1")) {
                if (isECKey) {
                    sigAlgorithm = "SHA1WITHECDSA";
                } else {
                    sigAlgorithm = "SHA1WITHRSA";
                }
            } else if (finalReceiver.getSignatureAlgorithm().equals("sha-256")) {
                if (isECKey) {
                    sigAlgorithm = "SHA256WITHECDSA";
                } else {
                    sigAlgorithm = "SHA256WITHRSA";
                }
            } else if (finalReceiver.getSignatureAlgorithm().equals("sha-512")) {
                if (isECKey) {
                    sigAlgorithm = "SHA512WITHECDSA";
                } else {
                    sigAlgorithm = "SHA512WITHRSA";
                }
            }
            long filesize = 0;
            try {
                // The size of the temporary input file decides the helper flag; if reading it
                // fails, it stays 0 and the flag is true.
                filesize = Files.size(processingFile);
            } catch (Exception e) {
            }
            // The CMS SignedData output is written to the transmission path, replacing the
            // previous content for the steps that follow.
            helper.signCMS(inStream, outStream, sigAlgorithm, cert.getX509Certificate(), key, filesize < this.MAX_IN_MEMORY_PROCESSING_SIZE);
            outStream.flush();
            // The success message names the certificate alias and the receiver's signature
            // preference in upper case.
            this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.sign.success", new Object[]{
                moduleName,
                cert.getAlias(), finalReceiver.getSignatureAlgorithm().toUpperCase()
            }),
                    this.transmission);
            return true;
        } catch (Throwable e) {
            // Catches Throwable, so a failed key lookup or signing error returns false, and run
            // then skips compression, encryption and hashing.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("preprocessing.sign.failed", new Object[]{
                moduleName,
                e.getMessage()
            }), this.transmission);
            return (false);
        } finally {
            //close streams
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                //delete the processed file that is not needed anymore
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                // A leftover temporary file only causes a warning event; the signature result
                // returned above stands.
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

    /**
     * Does a ZLIB compression of the file
     */
    private boolean compressZLIB() {
        String moduleName = this.transmission.getProcessStateLocalized() + "/" + this.rb.getResourceString("module.compression");
        // Starts at 1 so that the ratio below still has a nonzero divisor if the size cannot be
        // read.
        long fileSizeBefore = 1;
        try {
            fileSizeBefore = Files.size(this.transmission.getFile());
        } catch (Exception e) {
        }
        this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.compress.start",
                new Object[]{
                    moduleName,
                    this.transmission.getFile().toAbsolutePath().toString()
                }),
                this.transmission);
        Path sourceFile = this.transmission.getFile();
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            outStream = Files.newOutputStream(this.transmission.getFile(),
                    StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            BCCryptoHelper helper = new BCCryptoHelper();
            long filesize = 0;
            try {
                // Measured on the moved input file to choose the helper flag, with the same 3 MiB
                // limit as signing and encryption.
                filesize = Files.size(processingFile);
            } catch (Exception e) {
            }
            // The helper reads the temporary file and writes the ZLIB-compressed data to the
            // transmission path.
            helper.compressZLIB(inStream, outStream, filesize < this.MAX_IN_MEMORY_PROCESSING_SIZE);
            outStream.flush();
            NumberFormat formatter = new DecimalFormat("0.0");
            long fileSizeAfter = 1;
            try {
                fileSizeAfter = Files.size(this.transmission.getFile());
            } catch (Exception e) {
            }
            // An empty input would make the divisor 0, so it is raised to 1; for an empty file the
            // ratio then equals the output size in bytes.
            if (fileSizeBefore == 0) {
                fileSizeBefore = 1;
            }
            // For example, 1,000,000 bytes before and 400,000 after give 0.4, which the "0.0"
            // pattern formats as "0.4"; values above 1 mean the output grew.
            float ratio = (float) fileSizeAfter / (float) fileSizeBefore;
            this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.compress.success",
                    new Object[]{
                        moduleName,
                        String.valueOf(fileSizeBefore),
                        String.valueOf(fileSizeAfter),
                        formatter.format(ratio)
                    }),
                    this.transmission);
            return (true);
        } catch (Exception e) {
            // Catches Exception only; a logged failure returns false, so encryption and hashing
            // are skipped.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("preprocessing.compress.failed",
                    new Object[]{
                        moduleName,
                        e.getMessage()}), this.transmission);
            return (false);
        } finally {
            //close streams
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                //delete the processed file that is not needed anymore
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                // A failed delete of the temporary file becomes a warning event with the exception
                // class and message as its body.
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

    /**
     * Does a CMS encryption of the file
     */
    private boolean encrypt() {
        // Encrypts whatever the earlier steps left at the transmission path, which may be plain,
        // signed or compressed data.
        String moduleName = this.transmission.getProcessStateLocalized() + "/" + this.rb.getResourceString("module.encryption");
        this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.encrypt.start",
                new Object[]{
                    moduleName,
                    this.transmission.getFile().toAbsolutePath().toString()
                }),
                this.transmission);
        Path sourceFile = this.transmission.getFile();
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            outStream = Files.newOutputStream(this.transmission.getFile(),
                    StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            BCCryptoHelper helper = new BCCryptoHelper();
            //this is the encryption operation, get the public certificate for encryption
            Partner transmissionReceiver = this.transmission.getTransmissionReceiver();
            // The receiver's certificate is found by its fingerprint; only the public certificate
            // is needed, not a private key.
            byte[] fingerprint = transmissionReceiver.getCertificateFingerprintSHA1(3);
            KeystoreCertificate cert = this.certificateManager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint);
            long filesize = 0;
            try {
                filesize = Files.size(processingFile);
            } catch (Exception e) {
            }
            // The receiver's configured cipher and its certificate define the CMS encryption, and
            // the result replaces the file at the transmission path.
            helper.encryptCMS(inStream, outStream, transmissionReceiver.getCipher(), cert.getX509Certificate(), filesize < this.MAX_IN_MEMORY_PROCESSING_SIZE);
            outStream.flush();
            // The success message names the cipher in upper case and the alias of the receiver
            // certificate used.
            this.logger.log(Level.INFO, this.rb.getResourceString("preprocessing.encrypt.success", new Object[]{
                moduleName,
                transmissionReceiver.getCipher().toUpperCase(),
                cert.getAlias()
            }),
                    this.transmission);
            return true;
        } catch (Throwable e) {
            // Any Throwable, such as a failed certificate lookup, is logged as SEVERE and returns
            // false, so the hash step is skipped and run marks the transmission failed.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("preprocessing.encrypt.failed", new Object[]{
                moduleName,
                e.getMessage()
            }), this.transmission);
            return (false);
        } finally {
            //close streams
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                //delete the processed file that is not needed anymore
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                // As in the other steps, failing to delete the temporary file raises a warning
                // event but does not change the result.
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }
}
