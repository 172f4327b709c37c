/*
 * Runs the receive-side postprocessing of one inbound OFTP2 transmission as a Runnable and records
 * the outcome. run() either hands the transmission on to another partner (routing) or passes the
 * received file through a fixed chain: certificate-exchange handling, optional hash, decryption,
 * zlib decompression, signature check and removal, then an optional EBCDIC/ASCII conversion. Each
 * rewriting step moves the file to a sibling ".processing" path and writes its output back to the
 * transmission's own path, so every step reads what the step before it wrote. A boolean flag stops
 * the chain at the first failure, and the reason code set there goes into the NERP. Success
 * instead leads to an EERP, and both outcomes update the transmission record through one
 * connection with auto-commit off.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;
import de.dalladex.comm.oftp2.server.command.NERP;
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
 * Decryption, verification of signatures, postprocessing of the received files.
 */
public class Postprocessing implements Runnable {

    /**
     * The received transmission. Its file path is read and overwritten in place by each step, and
     * its flags (encrypted, compressed, signed, postprocessing type, signed EERP) decide which
     * steps run.
     */
    private final Transmission transmission;
    private final Logger logger;
    private final ClientServer clientServer;
    /**
     * Key store used to decrypt, to look up the sender's signing certificate, and to sign the EERP
     * or NERP.
     */
    private final CertificateManager certificateManagerEncSign;
    /**
     * Only handed on to the certificate exchange handler; no step in this class reads it itself.
     */
    private final CertificateManager certificateManagerTLS;
    /**
     * Built from the database manager in the constructor. Here it is only read for the
     * "logprepostprocessing" switch, which turns on the log lines for skipped steps.
     */
    private final PreferencesOFTP2 preferences;
    private final IDBDriverManager dbDriverManager;
    /**
     * Read from the resource bundle and passed as the module name when the process step is
     * advanced to postprocessed.
     */
    private final String MODULE_NAME;
    private final MecResourceBundle rb;

    public Postprocessing(Logger logger, Transmission transmission, ClientServer clientServer,
            final CertificateManager certificateManagerEncSign, final CertificateManager certificateManagerTLS,
            final IDBDriverManager dbDriverManager) {
        try {
            // The bundle is cast to MecResourceBundle because getResourceString, with and without
            // arguments, is used throughout. A missing bundle makes the constructor throw a
            // RuntimeException, so no instance exists without its texts.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePostprocessing.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.MODULE_NAME = this.rb.getResourceString("module.name");
        this.transmission = transmission;
        this.logger = logger;
        this.clientServer = clientServer;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerTLS = certificateManagerTLS;
        this.dbDriverManager = dbDriverManager;
        this.preferences = new PreferencesOFTP2(this.dbDriverManager);
    }

    @Override
    public void run() {
        String errorReasonCode = null;
        String errorReasonText = null;
        // Stays the localized "unknown" text if the size can't be read. The size only feeds the
        // start log line, so a failure here never stops processing.
        String filesizeStr = this.rb.getResourceString("filesize.unknown");
        long fileSize = 0;
        try {
            fileSize = Files.size(this.transmission.getFile());
            filesizeStr = String.valueOf(fileSize);
        } catch (Exception e) {
        }
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            // One connection with auto-commit off is shared by routing, the certificate exchange
            // and the transmission updates below. It is closed in the finally block in every case.
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            // With the "HA" plugin active, the start message takes a third argument.
            if (OFTP2Server.PLUGINS.isActivated("HA")) {
                this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.start.ha",
                        new Object[]{
                            this.transmission.getFile().toAbsolutePath().toString(),
                            filesizeStr,
                            "COMMUN"
                        }), this.transmission);
            } else {
                this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.start",
                        new Object[]{
                            this.transmission.getFile().toAbsolutePath().toString(),
                            filesizeStr
                        }), this.transmission);
            }
            boolean successfulProcessing = true;
            // Routing applies when the transmission is addressed to a partner other than the one
            // this session reached, and that partner is not a local identity. Example: session
            // receiver A and transmission receiver B, with B not local, means routing. A receiver
            // equal to the session receiver, or a local receiver, means local processing.
            boolean routing = !this.transmission.getTransmissionReceiver().equals(this.transmission.getSessionReceiver())
                    && !this.transmission.getTransmissionReceiver().isLocalIdentity();
            if (routing) {
                // The routed path skips every file step and writes no acknowledgement here; the
                // transmission is only prepared for sending on.
                this.performRouting(transmission, runtimeConnectionNoAutoCommit);
            } else {
                if (successfulProcessing) {
                    // Transmission type 2 is handled as a certificate exchange request. It is
                    // rejected with reason 34 if it requests a signed EERP or is flagged as
                    // encrypted, signed or compressed. If accepted, the file still passes through
                    // the later steps.
                    if (this.transmission.getTransmissionType() == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
                        if (this.transmission.isRequestSignedEERP() || this.transmission.isEncrypted() || this.transmission.isSigned()
                                || this.transmission.isCompressed()) {
                            successfulProcessing = false;
                            this.logger.log(Level.WARNING, this.rb.getResourceString("postprocessing.cert.failed.requirements"), this.transmission);
                            errorReasonText = "Certificate exchange messages must not signed or encrypted or compressed or request a signed EERP";
                            errorReasonCode = "34";
                        } else {
                            // Only reached for a certificate message that has none of the
                            // forbidden flags.
                            CertificateExchange certificateExchange = new CertificateExchange(this.logger, this.certificateManagerEncSign, this.certificateManagerTLS, this.clientServer, this.dbDriverManager);
                            try {
                                certificateExchange.processInboundCertificateExchangeRequest(this.transmission, runtimeConnectionNoAutoCommit);
                            } catch (Throwable e) {
                                successfulProcessing = false;
                                this.logger.log(Level.WARNING, e.getMessage(), this.transmission);
                                errorReasonCode = "34";
                                SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
                            }
                        }
                    }
                }
                ///file hash. Its mandatory if the partner wanted a signed EERP
                if (successfulProcessing) {
                    if (this.transmission.isRequestSignedEERP()) {
                        // The hash is taken over the file exactly as received, before decryption
                        // or decompression rewrite it. That is why this step must stay ahead of
                        // the others.
                        successfulProcessing = this.generateHash();
                        if (!successfulProcessing) {
                            errorReasonText = "Unable to generate file hash";
                            errorReasonCode = "34";
                        }
                    } else if (this.preferences.getBoolean("logprepostprocessing")) {
                        this.logger.log(Level.FINEST, "Partner does not request a signed EERP/NERP - no file hash generated", transmission);
                    }
                }
                if (successfulProcessing) {
                    // Decryption must precede decompression and the signature steps, because each
                    // of those reads the file that the previous step wrote back to the same path.
                    if (this.transmission.isEncrypted()) {
                        successfulProcessing = this.decrypt();
                        if (!successfulProcessing) {
                            errorReasonCode = "33";
                            try {
                                // Only this failure takes its text from the NERP reason-code
                                // table. If the lookup throws, the text stays null and the NERP
                                // carries the code alone.
                                errorReasonText = NERP.getMessageByReasonCode(Integer.valueOf(errorReasonCode));
                            } catch (Exception e) {
                                ///ignore
                            }
                        }
                    } else if (this.preferences.getBoolean("logprepostprocessing")) {
                        this.logger.log(Level.FINE, "Data is not encrypted, no encryption required", transmission);
                    }
                }
                if (successfulProcessing) {
                    if (this.transmission.isCompressed()) {
                        // Runs on the decrypted output when the data was also encrypted, so the
                        // compressed layer sits inside the encrypted one.
                        successfulProcessing = this.uncompressZLIB();
                        if (!successfulProcessing) {
                            errorReasonCode = "32";
                        }
                    } else if (this.preferences.getBoolean("logprepostprocessing")) {
                        this.logger.log(Level.FINEST, "Data is not compressed, no uncompress required", transmission);
                    }
                }
                if (successfulProcessing) {
                    if (this.transmission.isSigned()) {
                        // Verification only checks the signature and leaves the file untouched.
                        // The signed wrapper stays in the file until removeSignature rewrites it,
                        // so both calls must run, in this order.
                        successfulProcessing = this.verifySignature();
                        if (!successfulProcessing) {
                            errorReasonCode = "31";
                        }
                        ///if the verification was successful remove the signature
                        if (successfulProcessing) {
                            successfulProcessing = this.removeSignature();
                            if (!successfulProcessing) {
                                errorReasonText = "Unable to remove the signature";
                                errorReasonCode = "31";
                            }                            
                        }
                    } else if (this.preferences.getBoolean("logprepostprocessing")) {
                        this.logger.log(Level.FINEST, "Data is not signed, no signature verification required", transmission);
                    }
                }
                //////////////////////////////////////////////////////////////////////////
                ///EBCDIC/ASCII conversion 
                if (successfulProcessing && this.transmission.getPostprocessing() != Transmission.PREPOSTPROCESSING_NONE) {
                    successfulProcessing = this.performPostprocessingConversion();
                    if (!successfulProcessing) {
                        if (this.transmission.getPostprocessing() == Transmission.PREPOSTPROCESSING_ASCII_EBCDIC) {
                            errorReasonText = "Unable to perform ASCII-EBCDIC conversion on receipt data";
                        } else if (this.transmission.getPostprocessing() == Transmission.PREPOSTPROCESSING_EBCDIC_ASCII) {
                            errorReasonText = "Unable to perform EBCDIC-ASCII conversion on receipt data";
                        }
                        // Both conversion directions share code 34. For any other postprocessing
                        // value the reason text stays null.
                        errorReasonCode = "34";
                    }
                }
                /// * send the eerp or nerp
                TransmissionAccessDB transmissionAccessDB = new TransmissionAccessDB(this.dbDriverManager);
                AcknowledgementAccessDB acknowledgementAccessDB = new AcknowledgementAccessDB(this.dbDriverManager);
                if (successfulProcessing) {
                    this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.moved",
                            this.transmission.getFile().toAbsolutePath().toString()), transmission);
                    this.logger.log(Level.CONFIG, this.rb.getResourceString("postprocessing.success"), this.transmission);
                    // The process state is advanced before the record is written, so the update
                    // below stores the postprocessed state.
                    this.transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_POSTPROCESSED, this.MODULE_NAME, this.dbDriverManager);
                    // Written through the shared connection with auto-commit off. The
                    // acknowledgement insert below takes no connection argument.
                    transmissionAccessDB.updateTransmissionAsTransaction(this.transmission, runtimeConnectionNoAutoCommit);
                    AcknowledgementBuilder eerpBuilder = new AcknowledgementBuilder();
                    AcknowledgementPositive positiveAcknowledgement
                            = eerpBuilder.populateAndSignEERP(logger, new CommandExchangeBuffer(new EERP()), transmission, certificateManagerEncSign);
                    acknowledgementAccessDB.insertAcknowledgementAsTransaction(positiveAcknowledgement);
                } else {
                    this.logger.log(Level.WARNING, this.rb.getResourceString("postprocessing.failed"), this.transmission);
                    //set the send state to failed
                    this.transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_FAILED, "POSTPROCESSING", errorReasonText);
                    transmissionAccessDB.updateTransmissionAsTransaction(this.transmission, runtimeConnectionNoAutoCommit);
                    AcknowledgementBuilder nerpBuilder = new AcknowledgementBuilder();
                    AcknowledgementNegative negativeAcknowledgement
                            = nerpBuilder.populateAndSignNERP(logger, new CommandExchangeBuffer(new NERP()), transmission, certificateManagerEncSign, errorReasonCode, errorReasonText, transmission.getTransmissionReceiver());
                    acknowledgementAccessDB.insertAcknowledgementAsTransaction(negativeAcknowledgement);
                }
                // Refreshes the client overviews after either acknowledgement. The routing branch
                // does its own broadcast inside performRouting.
                this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
            }
        } catch (Throwable e) {
            // Any exception that was not turned into a reason code lands here, for example a
            // failed connection, database update or acknowledgement build. In that case no
            // acknowledgement is recorded.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    // Closed whether processing succeeded or not. A failure to close is reported
                    // as a separate system failure.
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Performs routing and updates the transmission accordingly
     */
    private void performRouting(final Transmission transmission, final Connection runtimeConnectionNoAutoCommit) throws Exception {
        // The local side that received this session becomes the sender of the next session.
        Partner sessionSender = transmission.getSessionReceiver();
        transmission.setSessionSender(sessionSender);
        // Looks up which partner the next session must go to in order to reach this transmission
        // receiver.
        Partner routedSessionReceiver = Partner.getSessionReceiverByTransmissionReceiver(this.dbDriverManager, transmission.getTransmissionReceiver());
        transmission.setSessionReceiver(routedSessionReceiver);
        transmission.setDirection(Transmission.DIRECTION_BOTH);
        //set the process state back
        transmission.setProcessState(Transmission.PROCESS_STATE_PREPROCESSED);
        transmission.setPosition(0L);
        //update the transmission
        TransmissionAccessDB transmissionAccessDB = new TransmissionAccessDB(this.dbDriverManager);
        // Writes this.transmission, which is the same object as the parameter when called from
        // run(). It uses the caller's non-autocommit connection.
        transmissionAccessDB.updateTransmissionAsTransaction(this.transmission, runtimeConnectionNoAutoCommit);
        this.logger.log(Level.INFO, this.rb.getResourceString("routing",
                new Object[]{
                    transmission.getTransmissionReceiver().getName(),
                    transmission.getSessionReceiver().getName()
                }), this.transmission);
        this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
    }

    /**
     * The transmission is finished - now store the hash value of the file. This
     * is needed if the sender requests a signed EERP
     */
    private boolean generateHash() {
        this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.hash.start", this.transmission.getFile().toAbsolutePath().toString()), transmission);
        BCCryptoHelper helper = new BCCryptoHelper();
        InputStream inStream = null;
        try {
            inStream = Files.newInputStream(this.transmission.getFile());
            String digest = "SHA-1";
            // The digest follows the cipher suite code; a null or unlisted code keeps SHA-1.
            // Examples: "01" or "02" gives SHA-1, "03" or "04" gives SHA-256, "05" or "06" gives
            // SHA-512, and "07" falls back to SHA-1.
            if (this.transmission.getCiphersuite() != null) {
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
            // The hash is stored on the transmission object rather than returned. The boolean
            // result only signals success to run().
            this.transmission.setVirtualFileHash(helper.generateFileHash(MessageDigest.getInstance(digest), inStream));
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.hash.success", new Object[]{
                ByteArrayUtil.toHexDisplay(this.transmission.getVirtualFileHash()),
                digest
            }), transmission);
            return (true);
        } catch (Exception e) {
            // Any failure, such as an unreadable file or an unavailable digest, returns false, and
            // run() then sets code 34.
            this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.hash.failed", e.getMessage()), this.transmission);
            return (false);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
        }
    }

    private boolean performPostprocessingConversion() {
        // Without the plugin this step reports success and leaves the file unconverted, so an EERP
        // is still produced.
        if (!OFTP2Server.PLUGINS.isActivated("EBCDIC")) {
            //EBCDIC plugin is not activated, skip this step
            return (true);
        }
        String conversionType = null;
        if (this.transmission.getPostprocessing() == Transmission.PREPOSTPROCESSING_ASCII_EBCDIC) {
            conversionType = "ASCII-EBCDIC";
        } else {
            conversionType = "EBCDIC-ASCII";
        }
        // Combines the localized process state with the conversion module text. It is used in the
        // log lines and handed to the converter.
        String moduleName = this.transmission.getProcessStateLocalized() + "/" + this.rb.getResourceString("module.conversion");
        this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.conversion.start", new Object[]{
            moduleName,
            conversionType
        }), transmission);
        Path sourceFile = this.transmission.getFile();
        // The working copy is the file path plus ".processing"; for example /in/data.bin becomes
        // /in/data.bin.processing. The same name is used by every rewriting step.
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            //move the received temp file to a "processing" filename
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            // CREATE and TRUNCATE_EXISTING rewrite the original path from empty. SYNC makes each
            // write reach the storage device before the call returns.
            outStream = Files.newOutputStream(this.transmission.getFile(), StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            if (this.transmission.getPostprocessing() == Transmission.PREPOSTPROCESSING_ASCII_EBCDIC) {
                ASCII2EBCDIC ascii2ebcdic = new ASCII2EBCDIC(this.logger, moduleName);
                ascii2ebcdic.start(inStream, outStream);
            } else {
                //EBCDIC-ASCII
                EBCDIC2ASCII ebcdic2ascii = new EBCDIC2ASCII(this.logger, moduleName);
                ebcdic2ascii.start(inStream, outStream);
            }
            outStream.flush();
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.conversion.success", new Object[]{
                moduleName,
                conversionType
            }), transmission);
            return (true);
        } catch (java.lang.Throwable e) {
            this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.conversion.failed", new Object[]{
                moduleName,
                e.getMessage(),
                conversionType
            }), this.transmission);
            return (false);
        } finally {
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
                // The working copy is removed in every case, success or failure, and only after
                // both streams are closed.
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                // A failed delete is only reported as a warning event and does not change the
                // result already returned.
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

    /**
     * Removes the signature from this file
     */
    private boolean removeSignature() {
        this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.unsign.start"), this.transmission);
        Path sourceFile = this.transmission.getFile();
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        String alias = null;
        try {
            //move the received temp file to a "processing" filename
            Files.move(sourceFile, processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            outStream = Files.newOutputStream(this.transmission.getFile(), StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            BCCryptoHelper helper = new BCCryptoHelper();
            Partner remotePartner = this.transmission.getTransmissionSender();
            // The sender's signing certificate is found by its fingerprint, so it is the same
            // certificate verifySignature used.
            byte[] fingerprint = remotePartner.getCertificateFingerprintSHA1(2);
            //this is the remote certificate which was used for signing
            KeystoreCertificate cert = this.certificateManagerEncSign.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint);
            // alias is set only after the certificate is found, which lets the catch block tell
            // whether it can name the certificate.
            alias = cert.getAlias();
            // Strips the CMS wrapper and writes only the signed content to the original path.
            helper.removeSignatureCMS(inStream, outStream, cert.getX509Certificate());
            outStream.flush();
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.unsign.success", alias), this.transmission);
            return (true);
        } catch (java.lang.Throwable e) {
            //exception occurred
            if (alias == null) {
                this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.unsign.failed",
                        e.getMessage()), this.transmission);
            } else {
                this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.unsign.failed.alias",
                        new Object[]{
                            alias,
                            e.getMessage()
                        }), this.transmission);
            }
            return (false);
        } finally {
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
     * Verifies if the file has successfully been signed - or not.
     */
    private boolean verifySignature() {
        Partner remotePartner = this.transmission.getTransmissionSender();
        BCCryptoHelper helper = new BCCryptoHelper();
        InputStream inStreamVerify = null;
        InputStream inStreamOID = null;
        try {
            // Uses the same fingerprint lookup as removeSignature, so both methods work with the
            // same certificate.
            byte[] fingerprint = remotePartner.getCertificateFingerprintSHA1(2);
            //this is the remote certificate which was used for signing
            KeystoreCertificate cert = this.certificateManagerEncSign.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint);
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.verifysignature.start",
                    cert.getAlias()), this.transmission);
            // The file is only read here, never rewritten.
            inStreamVerify = Files.newInputStream(this.transmission.getFile());
            if (helper.verifySignatureCMS(inStreamVerify, cert.getX509Certificate())) {
                //check if the signature uses the requested digest algorithm
                inStreamOID = Files.newInputStream(this.transmission.getFile());
                String foundOID = helper.getDigestAlgOIDFromSignature(inStreamOID, cert.getX509Certificate());
                String requestedHashAlgorithm = this.transmission.getDataSignatureAlgorithm();
                // A valid signature still fails if its digest differs from the algorithm agreed
                // for the transmission. Example: agreed SHA-256 but a SHA-1 digest returns false,
                // and run() sets code 31. The names are compared with equals, so case matters;
                // upper case is used only in the log text.
                if (!helper.convertOIDToAlgorithmName(foundOID).equals(requestedHashAlgorithm)) {
                    this.logger.log(Level.WARNING, this.rb.getResourceString("postprocessing.verifysignature.failed.wrong.algorithm",
                            new Object[]{
                                cert.getAlias(),
                                requestedHashAlgorithm.toUpperCase(),
                                helper.convertOIDToAlgorithmName(foundOID).toUpperCase()
                            }), this.transmission);
                    return (false);
                }
                this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.verifysignature.success",
                        new Object[]{
                            cert.getAlias(),
                            helper.convertOIDToAlgorithmName(foundOID).toUpperCase()
                        }), this.transmission);
                return (true);
            } else {
                this.logger.log(Level.WARNING, this.rb.getResourceString("postprocessing.verifysignature.failed",
                        cert.getAlias()), this.transmission);
                return (false);
            }
        } catch (java.lang.Throwable e) {
            // Any exception, for example from the certificate lookup or a malformed CMS structure,
            // is logged as a warning and reported as false.
            this.logger.log(Level.WARNING, this.rb.getResourceString("postprocessing.verifysignature.error",
                    e.getMessage()), this.transmission);
            return (false);
        } finally {
            if (inStreamVerify != null) {
                try {
                    inStreamVerify.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (inStreamOID != null) {
                try {
                    inStreamOID.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //decrypt the file content if it has been flagged with the bodyform "encrypted"
    private boolean decrypt() {
        Path sourceFile = this.transmission.getFile();
        this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.decrypt.start",
                this.transmission.getFile().toAbsolutePath().toString()), this.transmission);
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;
        String alias = null;
        try {
            //move the received temp file to a "processing" filename
            Files.move(sourceFile,processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            // The output is written to sourceFile, which is the same path as
            // transmission.getFile(), so the decrypted data replaces the received file.
            outStream = Files.newOutputStream(sourceFile, StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            BCCryptoHelper helper = new BCCryptoHelper();
            Partner localPartner = this.transmission.getTransmissionReceiver();
            // Here the transmission receiver is the local partner. Its encryption certificate
            // fingerprint selects both the private key and the certificate in the enc/sign store.
            byte[] fingerprintEncryption = localPartner.getCertificateFingerprintSHA1(3);
            PrivateKey key = this.certificateManagerEncSign.getPrivateKeyByFingerprintSHA1(fingerprintEncryption);
            KeystoreCertificate cert = this.certificateManagerEncSign.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprintEncryption);
            alias = cert.getAlias();
            // Needs both the certificate and its private key to decrypt the CMS envelope from the
            // working copy.
            helper.decryptCMS(inStream, outStream, cert.getX509Certificate(), key);
            outStream.flush();
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.decrypt.success", alias), this.transmission);
            return (true);
        } catch (java.lang.Throwable e) {
            //exception occurred
            if (alias == null) {
                this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.decrypt.failed",
                        e.getMessage()), this.transmission);
            } else {
                this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.decrypt.failed.alias",
                        new Object[]{
                            alias,
                            e.getMessage()
                        }), this.transmission);
            }
            return (false);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (outStream != null) {
                try {
                    // The flush happens on the success path in the try block; here the stream is
                    // only closed.
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

    private boolean uncompressZLIB() {
        long fileSizeBefore = 0;
        try {
            // Reads the compressed size before the move. It stays 0 if the size can't be read, and
            // it only feeds the log line.
            fileSizeBefore = Files.size(transmission.getFile());
        } catch (Exception ignore) {
        }
        this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.uncompress.start",
                this.transmission.getFile().toAbsolutePath().toString()), this.transmission);
        Path sourceFile = this.transmission.getFile();
        Path processingFile = Paths.get(sourceFile.toAbsolutePath().toString() + ".processing");
        InputStream inStream = null;
        OutputStream outStream = null;        
        try {
            //move the received temp file to a "processing" filename
            Files.move(sourceFile,processingFile, StandardCopyOption.REPLACE_EXISTING);
            inStream = Files.newInputStream(processingFile);
            // The decompressed output replaces the file at the transmission's path, which later
            // steps read.
            outStream = Files.newOutputStream(sourceFile, StandardOpenOption.SYNC, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            BCCryptoHelper helper = new BCCryptoHelper();
            helper.decompressZLIB(inStream, outStream);
            outStream.flush();
            NumberFormat formatter = new DecimalFormat("0.0");
            // The default of 1 keeps the ratio finite if the size after decompression can't be
            // read.
            long fileSizeAfter = 1;
            try {
                fileSizeAfter = Files.size(transmission.getFile());
            } catch (Exception ignore) {
            }
            // The ratio is compressed size divided by decompressed size. For example, 1000 bytes
            // before and 3000 after gives 0.333, which is logged as "0.3".
            float ratio = (float) fileSizeBefore / (float) fileSizeAfter;
            this.logger.log(Level.INFO, this.rb.getResourceString("postprocessing.uncompress.success", new Object[]{
                String.valueOf(fileSizeBefore),
                String.valueOf(fileSizeAfter),
                formatter.format(ratio),}), this.transmission);
            return (true);
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, this.rb.getResourceString("postprocessing.uncompress.failed", e.getMessage()), this.transmission);
            return (false);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                }
            }
            try {
                // As in the other rewriting steps, the working copy is deleted after both streams
                // are closed, whatever the outcome.
                Files.deleteIfExists(processingFile);
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
        }
    }

}
