/*
 * Models one OFTP2 file transfer: the session and business partners, the virtual file's name, date
 * and time, the security flags and cipher suite, where its data file currently lies, and two
 * separate state machines. The process state is advanced through nextProcessStepPerformedTo, which
 * also moves the backing file between a "pending" directory and its final directory, both computed
 * by generateDir. The send state is set through setSendState; when it goes from pending to OK or
 * FAILED, user-defined postprocessing runs. Each state lives in its own SynchronizedState holder,
 * and readers and writers lock on that holder's monitor. Cipher-suite codes map to encryption and
 * signature algorithm names.
 */
package de.dalladex.comm.oftp2.server.transmission;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.dalladex.comm.oftp2.exec.UserDefinedPostProcessing;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.command.Field;
import de.dalladex.comm.oftp2.server.command.FieldAN;
import de.dalladex.comm.oftp2.server.command.SFID;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingAccessDB;
import de.dalladex.comm.oftp2.server.numbers.NumbersAccessDB;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.OFTP2Tools;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Transmission implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static int TRANSMISSIONTYPE_DATA = 1;
	public final static int TRANSMISSIONTYPE_CERTIFICATE = 2;

	public final static int USER_DEFINED_POSTPROCESSING_NO_ERROR = 0;
	public final static int USER_DEFINED_POSTPROCESSING_EXEC_PROBLEM = 1;
	
	public final static int PROCESS_STATE_WAITING_FOR_PICK_UP = 0;
    public final static int PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING = 1;
    public final static int PROCESS_STATE_PREPROCESSED = 2;	
    public final static int PROCESS_STATE_PREPARE_TRANSFER = 3;
    public final static int PROCESS_STATE_IN_TRANSFER = 4;
    public final static int PROCESS_STATE_TRANSMITTED = 5;
    public final static int PROCESS_STATE_PICKED_UP_FOR_POSTPROCESSING = 6;
    public final static int PROCESS_STATE_POSTPROCESSED = 7;
    public final static int PROCESS_STATE_COMPLETE = 8;
	
	//Only for outbound transmissions
	public static final int SEND_STATE_OK = 1;
	public static final int SEND_STATE_UNDEFINED = -1;
	public static final int SEND_STATE_PENDING = 2;
	public static final int SEND_STATE_FAILED = 3;
	public final static int DIRECTION_INBOUND = 1;
	public final static int DIRECTION_OUTBOUND = 2;
	public final static int DIRECTION_BOTH = 3;
	//ensures that the state of the transmission cannot be accessed by differnt threads
	private final SynchronizedState processState = new SynchronizedState( PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING);
	/**
	 * UNDEFINED until a setSendState or initializeSendState call; createNewOutbound moves it to
	 * PENDING, which is required before an OK or FAILED transition can trigger postprocessing.
	 */
	private final SynchronizedState sendState = new SynchronizedState( SEND_STATE_UNDEFINED);
	/**
	 * Sender of the OFTP2 session
	 */
	private Partner sessionSender = null;
	/**
	 * Receiver of the OFTP2 session
	 */
	private Partner sessionReceiver = null;
	/**
	 * Sender of the business transmission with the OFTP2 protocol
	 */
	private Partner transmissionSender = null;
	
	/**
	 * Receiver of the business transmission with the OFTP2 protocol
	 */
	private Partner transmissionReceiver = null;
	private boolean signed = false;
	private boolean encrypted = false;
	private boolean compressed = false;
	private boolean ssl = false;
	private boolean requestSignedEERP = false;
	/**
	 * "00" is also the value computeCipherSuite returns when no known cipher and signature pair
	 * matches; with it, the three algorithm getters all return null.
	 */
	private String ciphersuite = "00";
	/**
	 * Name of the raw data/plain file
	 */
	private String originalFilename = null;	
	/**
	 * Absolute path of the file that currently holds the data; nextProcessStepPerformedTo,
	 * startPreprocessingByCopy and setFile repoint it as the file is moved or copied.
	 */
	private String transmissionFilenameAbsolute = null;
	/**
	 * Contains a copy of the raw file that is fetched for an outbound task
	 */
	private String transmissionFilenameOutboundRaw = null;
	/**
	 * Inbound transmission or outbound transmission
	 */
	private int direction = DIRECTION_INBOUND;
	private String virtualFilename = null;
	private String virtualFileDate = null;
	private String virtualFileTime = null;	
	/**
	 * Together with position, drives getProgressInPercent; zero disables the percentage.
	 */
	private long fullsize = 0;
	private long position = 0;
	/**
	 * -1 until setDBId assigns a row id.
	 */
	private int dbId = -1;
	/**
	 * Loaded once per class; if the bundle is missing the static initializer throws, so the class
	 * itself cannot be initialized.
	 */
	private final static MecResourceBundle rb;

	static {
		try {
			rb = (MecResourceBundle) ResourceBundle.getBundle(
					ResourceBundleTransmission.class.getName());
		} catch (MissingResourceException e) {
			throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
		}

	}
	/**
	 * Creation time in epoch milliseconds; addToJSON formats it as a UTC timestamp.
	 */
	private long initTime = System.currentTimeMillis();
	private byte[] virtualFileHash = null;
	private String fileDescription;
	private int transmissionType = TRANSMISSIONTYPE_DATA;

	public Transmission() {
	}

	/**
	 * Initializes a new outbound transmission
	 */
	public static Transmission createNewOutbound(IDBDriverManager dbDriverManager,
			int transmissionType,
			Path file,
			String originalFilename,
			Partner sessionSender,
			Partner sessionReceiver,
			int processState,
			String virtualFilename,
			String fileDescription,
			Partner transmissionSender,
			Partner transmissionReceiver) {
		// Builds an outbound transmission with the generated virtual file date and time. For data
		// transfers it copies compression, encryption, signature, signed-EERP and preprocessing
		// settings from the receiving partner, so transmissionReceiver must be non-null there.
		// Certificate transfers switch all security flags off and keep preprocessing at NONE. The
		// send state is then set to PENDING; from the initial UNDEFINED this only stores the value
		// and runs no postprocessing. fullsize is read from the file, and any read failure leaves
		// it at 0, which makes getProgressInPercent report 0.
		Transmission transmission = new Transmission(dbDriverManager,
				file,
				originalFilename,
				sessionSender,
				sessionReceiver,
				processState,
				DIRECTION_OUTBOUND,
				virtualFilename,
				fileDescription,
				transmissionSender,
				transmissionReceiver);
		transmission.setTransmissionType(transmissionType);
		if (transmission.getTransmissionType() == Transmission.TRANSMISSIONTYPE_DATA) {
			//The compression/encryption/... depends on the preferences of the receiving partner
			transmission.setCompressed(transmissionReceiver.usesOutboundCompression());
			transmission.setEncrypted(transmissionReceiver.usesOutboundEncryption());
			transmission.setSigned(transmissionReceiver.usesOutboundSignature());
			transmission.setRequestSignedEERP(transmissionReceiver.requestsSignedEERP());
			transmission.setPreprocessing(transmissionReceiver.getPreprocessing());
		} else {
			transmission.setCompressed(false);
			transmission.setEncrypted(false);
			transmission.setSigned(false);
			transmission.setRequestSignedEERP(false);
		}
		transmission.setSendState(dbDriverManager, Transmission.SEND_STATE_PENDING);
		try {
			transmission.setFullsize(Files.size(transmission.getFile()));
		} catch (Exception e) {
			transmission.setFullsize(0);
		}
		return (transmission);
	}

	/**
	 * Main constructor. A null virtualFilename falls back to the file's own name, and null date or
	 * time values are generated from the current moment. Generating the time draws a value from
	 * the database counter, so every call that omits the time consumes a counter value.
	 */
	public Transmission(IDBDriverManager dbDriverManager,
			Path file,
			String originalFilename,
			Partner sessionSender,
			Partner sessionReceiver,
			int initialProcessState,
			int transmissionDirection,
			String virtualFilename,
			String virtualFileDate,
			String virtualFileTime,
			String fileDescription,
			Partner transmissionSender,
			Partner transmissionReceiver) {
		//make always an absolute file here
		this.transmissionFilenameAbsolute = file.toAbsolutePath().toString();
		this.originalFilename = originalFilename;
		this.sessionSender = sessionSender;
		this.sessionReceiver = sessionReceiver;
		this.fileDescription = fileDescription;
		this.transmissionSender = transmissionSender;
		this.transmissionReceiver = transmissionReceiver;
		this.direction = transmissionDirection;
		synchronized (this.processState) {
			this.processState.set(initialProcessState);
		}
		if (virtualFilename == null) {
			virtualFilename = file.getFileName().toString();
		}
		// The name is cut to the SFIDDSN field's maximum length before the character replacement
		// runs. A name longer than that limit keeps only its leading characters.
		SFID sfid = new SFID();
		int maxLength = sfid.getField("SFIDDSN").getMaxLength();
		if (virtualFilename.length() > maxLength) {
			this.virtualFilename = virtualFilename.substring(0, maxLength);
		} else {
			this.virtualFilename = virtualFilename;
		}
		this.virtualFilename = FieldAN.replaceToBecomeValid(this.virtualFilename);
		// A caller-supplied date string is stored as given, without checks; only the generated
		// value passes through Field.toDateStr.
		if (virtualFileDate != null) {
			this.virtualFileDate = virtualFileDate;
		} else {
			this.setVirtualFileDate(new Date());
		}
		// Generated times combine the current time with the next database counter value via
		// Field.toTimeStr. This lets two transmissions created in the same instant still get
		// different virtual file times.
		if (virtualFileTime != null) {
			this.virtualFileTime = virtualFileTime;
		} else {
			this.setVirtualFileTime(dbDriverManager, new Date());
		}
	}

	/**
	 * Convenience form that passes null date and time, so both are generated and one database
	 * counter value is consumed.
	 */
	public Transmission(IDBDriverManager dbDriverManager,
			Path file,
			String originalFilename,
			Partner sessionSender,
			Partner sessionReceiver,
			int initialProcessState,
			int transmissionDirection,
			String virtualFilename,
			String fileDescription,
			Partner transmissionSender,
			Partner transmissionReceiver) {
		this(dbDriverManager, file, originalFilename, sessionSender, sessionReceiver,
				initialProcessState, transmissionDirection, virtualFilename,
				null, null, fileDescription, transmissionSender, transmissionReceiver);
	}

	/**
	 * Plain English name for a process-state constant, with "unknown" for any value outside 0 to
	 * 8.
	 */
	private String processStateToText(int state) {
		if (state == PROCESS_STATE_COMPLETE) {
			return ("complete");
		} else if (state == PROCESS_STATE_IN_TRANSFER) {
			return ("in transfer");
		} else if (state == PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING) {
			return ("picked up for preprocessing");
		} else if (state == PROCESS_STATE_POSTPROCESSED) {
			return ("postprocessed");
		} else if (state == PROCESS_STATE_PREPROCESSED) {
			return ("preprocessed");
		} else if (state == PROCESS_STATE_PREPARE_TRANSFER) {
			return ("preparing transmission");
		} else if (state == PROCESS_STATE_TRANSMITTED) {
			return ("transmitted");
		} else if (state == PROCESS_STATE_WAITING_FOR_PICK_UP) {
			return ("waiting for pick up");
		} else if (state == PROCESS_STATE_PICKED_UP_FOR_POSTPROCESSING) {
			return ("picked up for postprocessing");
		} else {
			return ("unknown");
		}
	}

	/**
	 * This string is displayed in the user interface e.g. at the log view
	 */
	public String getInfoDisplayFile() {
		// Produces "[name|date|time]", which is the same triple that addToJSON joins into its
		// transmission id.
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(this.getVirtualFilename());
		builder.append("|");
		builder.append(this.getVirtualFileDate());
		builder.append("|");
		builder.append(this.getVirtualFileTime());
		builder.append("]");
		return (builder.toString());
	}

	/**
	 * This string is displayed in the user interface e.g. at the log view
	 */
	public String getInfoDisplayPartner() {
		// Session sender and receiver must be non-null because their names are read
		// unconditionally.
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append(this.getSessionSender().getName());
		builder.append(" - ");
		builder.append(this.getSessionReceiver().getName());
		// The business partners are appended only when both are set and at least one differs by
		// SSID code from its session counterpart. For example, a session A-B carrying a transfer
		// from C to B gives "[ A - B | C... - B... ]", while C-D carried as C-D shows only the
		// session pair.
		if (this.transmissionSender != null && this.transmissionReceiver != null
				&& (!this.getSessionSender().getSSIDCODE().equals(this.getTransmissionSender().getSSIDCODE())
				|| (!this.getSessionReceiver().getSSIDCODE().equals(this.getTransmissionReceiver().getSSIDCODE())))) {
			builder.append(" | ");
			builder.append(this.getTransmissionSender().toDisplayWithSSID());
			builder.append(" - ");
			builder.append(this.getTransmissionReceiver().toDisplayWithSSID());
		}
		builder.append(" ]");
		return (builder.toString());
	}

	/**
	 * Generates dir for sender/receiver based on the msg dir and the process
	 * state
	 */
	public static Path generateDir(int processStateValue, int transmissionDirection,
			int transmissionType,
			Partner transmissionReceiver, Partner transmissionSender,
			String virtualfilename, IDBDriverManager dbDriverManager) {
		// The path is assembled as a string from the "dirmsg" preference plus separators. For
		// example, an inbound data transfer with dirmsg "/msg", receiver R, sender S, no mapping
		// and "receiptpartnersubdir" on, in a state other than COMPLETE, yields
		// "/msg/R/inbox/S/pending/", assuming the partner names convert unchanged.
		PreferencesOFTP2 preferences = new PreferencesOFTP2(dbDriverManager);
		StringBuilder builder = new StringBuilder();
		builder.append(preferences.get("dirmsg"));
		builder.append(FileSystems.getDefault().getSeparator());
		if (transmissionDirection == DIRECTION_INBOUND) {
			// Without both partners, an inbound path holds no partner or inbox segment: only the
			// message dir, plus "_certificates" and "pending" where those apply.
			if (transmissionReceiver != null && transmissionSender != null) {
				builder.append(Partner.convertToValidFilename(transmissionReceiver.getName()));
				builder.append(FileSystems.getDefault().getSeparator()).append("inbox").append(FileSystems.getDefault().getSeparator());
				//does the file match any defined filter?
				InboundMappingAccessDB mappingAccess = new InboundMappingAccessDB(dbDriverManager);
				// An inbound mapping subdirectory, matched on sender and virtual file name, takes
				// precedence over the per-sender subdirectory preference; only one of the two is
				// ever added.
				String mappingSubdir = mappingAccess.lookupDirectory(transmissionSender, virtualfilename);
				if (mappingSubdir != null) {
					builder.append(mappingSubdir).append(FileSystems.getDefault().getSeparator());
				} else if (preferences.getBoolean("receiptpartnersubdir")) {
					builder.append(Partner.convertToValidFilename(transmissionSender.getName())).append(FileSystems.getDefault().getSeparator());
				}
			}
			// Certificate transfers get their own subdirectory below the inbound path, before the
			// pending segment.
			if (transmissionType == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
				builder.append("_certificates").append(FileSystems.getDefault().getSeparator());
			}
		} else if (transmissionDirection == DIRECTION_OUTBOUND
				|| transmissionDirection == DIRECTION_BOTH) {
			// BOTH is treated like OUTBOUND. Without a receiver the result is the message dir
			// itself, or its "pending" subdir.
			if (transmissionReceiver != null) {
				builder.append(Partner.convertToValidFilename(transmissionReceiver.getName()));
				builder.append(FileSystems.getDefault().getSeparator());
				builder.append("outbox");
				builder.append(FileSystems.getDefault().getSeparator());
			}
		} else {
			// Any direction other than 1, 2 or 3 is rejected before any directory is touched.
			throw new IllegalArgumentException("Transmission: Unknown direction " + transmissionDirection);
		}

		// Every state except COMPLETE maps to the "pending" subdirectory, so states 0 to 7 share
		// one directory per partner and direction.
		if (!(processStateValue == Transmission.PROCESS_STATE_COMPLETE)) {
			builder.append("pending");
			builder.append(FileSystems.getDefault().getSeparator());
		}
		Path dir = Paths.get(builder.toString());
		// The directory is created on demand. A creation failure is only reported as a system
		// failure, and the path is still returned, so a later copy or move into it can fail.
		if (!Files.exists(dir)) {
			try {
				Files.createDirectories(dir);
			} catch (Exception e) {
				SystemEventManagerImplOFTP2.instance().systemFailure(e);
			}
		}
		return (dir);
	}

	/**
	 * Returns the filename that is needed for the pending directory.
	 */
	private String getPendingFilename() {
		// Only the virtual file name is sanitized here; date and time are appended raw. The final
		// name built in nextProcessStepPerformedTo sanitizes the whole concatenation instead.
		return (virtualFilenameToValidFilename(this.virtualFilename) + this.virtualFileDate + this.virtualFileTime);
	}

	/**
	 * Return a localized message for the process state
	 */
	public String getProcessStateLocalized(int processStateValue) {
		synchronized (this.processState) {
			// TRANSMITTED has a direction-specific text, so the key becomes for example
			// "process.5.2" for an outbound transfer.
			if (processStateValue == PROCESS_STATE_TRANSMITTED) {
				return (rb.getResourceString("process." + processStateValue + "." + this.direction));
			} else if (processStateValue == PROCESS_STATE_IN_TRANSFER) {
				// When formatting a state other than the current one, no progress is known, so
				// ".." stands in for the percentage.
				return (rb.getResourceString("process." + processStateValue, ".."));
			} else {
				return (rb.getResourceString("process." + processStateValue));
			}
		}
	}

	/**
	 * Return a localized message for the process state
	 */
	public String getProcessStateLocalized() {
		// Holds the state lock across all three reads so the state cannot change between the
		// comparison and the key lookup.
		synchronized (this.processState) {
			if (this.processState.get() == PROCESS_STATE_TRANSMITTED) {
				return (rb.getResourceString("process." + this.processState.get() + "." + this.direction));
			} else if (this.processState.get() == PROCESS_STATE_IN_TRANSFER) {
				return (rb.getResourceString("process." + this.processState.get(), getProgressInPercent() + "%"));
			} else {
				return (rb.getResourceString("process." + this.processState.get()));
			}
		}
	}

	/**
	 * Computes the state of progress in percent
	 */
	public int getProgressInPercent() {
		// With fullsize 0 the result is 0 rather than a division by zero.
		if (this.fullsize > 0) {
			// The multiplication runs in long before dividing. For example, position 512 of 2048
			// gives 51200 / 2048 = 25, whereas dividing first would truncate to 0.
			return ((int) (100 * this.position / this.fullsize));
		} else {
			return (0);
		}
	}

	/**
	 * Converts a virtualfile name into a valid file name that can be created
	 * within a file system
	 */
	public static String virtualFilenameToValidFilename(final String virtualfilename) {
		//following chars are forbidden: \/:*?"<>|
		String invalidChars = "\\/:*?\"<>|";
		// Each listed character is replaced by an underscore, one pass per character; for example
		// "A/B:C" becomes "A_B_C". Other characters are kept unchanged.
		String validFilename = virtualfilename;
		for (int i = 0; i < invalidChars.length(); i++) {
			validFilename = validFilename.replace(invalidChars.charAt(i), '_');
		}
		return (validFilename);
	}

	/*This method moves the message to a new state and 
	logs success and failure while doing so.*/
	public void nextProcessStepPerformedTo(int nextProcessState, String caller, IDBDriverManager dbDriverManager) {
		// The process state is set before any file work. The file handling then depends on the new
		// state, the direction and whether both business partners are set.
		Logger logger = Logger.getLogger("de.dalladex.oftp2");
		PreferencesOFTP2 preferences = new PreferencesOFTP2(dbDriverManager);
		// The whole step runs under the process-state lock, so concurrent callers cannot
		// interleave a state change with its file move.
		synchronized (this.processState) {
			int currentProcessState = this.processState.get();
			this.processState.set(nextProcessState);
			// Reads the current and next states captured above, so the log line shows the
			// transition even though the field already holds the new value.
			if (preferences.getBoolean("logprepostprocessing")) {
				logger.log(Level.FINEST,
						rb.getResourceString("state.changed",
								new Object[]{
									caller,
									this.getProcessStateLocalized(currentProcessState),
									this.getProcessStateLocalized(nextProcessState)
								}), this);
			}
			// A completed outbound transfer is not filed anywhere. Its data is copied to a temp
			// file, the original is deleted, and the path is repointed, so the outbox copy
			// disappears.
			if (this.processState.get() == PROCESS_STATE_COMPLETE && direction==DIRECTION_OUTBOUND) {
				//move the data away to a temp file
				try {
					// If the temp copy fails, the warning is logged and the path keeps pointing at
					// the original file, which is left in place.
					Path tempFile = OFTP2Tools.createTempFile("oldoutbound", ".data");
					Files.copy(Paths.get(this.transmissionFilenameAbsolute), tempFile, StandardCopyOption.REPLACE_EXISTING);
					logger.log(Level.CONFIG, rb.getResourceString("data.deleted", new Object[]{
						caller, this.transmissionFilenameAbsolute
					}), this);
					// The delete is attempted only after the copy succeeded, so a failing delete
					// still leaves a usable temp copy that the path points to.
					try {
						Files.delete(Paths.get(this.transmissionFilenameAbsolute));
					} catch (Exception e) {
						//not that important, the file is a temp file afterwards
					}
					this.transmissionFilenameAbsolute = tempFile.toAbsolutePath().toString();					
				} catch (Exception e) {
					// The failure is logged but not rethrown; the state change has already
					// happened.
					logger.log(Level.WARNING,
							rb.getResourceString("data.delete.failed",
									new Object[]{
										this.transmissionFilenameAbsolute, 
										e.getMessage()
									}), this);
				}
			} else {
				// Without both business partners no target directory is derived, and only the
				// state changes.
				if (transmissionReceiver != null && transmissionSender != null) {
					Path targetDir = Transmission.generateDir(this.processState.get(), this.direction, this.transmissionType, this.transmissionReceiver, this.transmissionSender, this.virtualFilename, dbDriverManager);
					if (preferences.getBoolean("logprepostprocessing")) {
						logger.log(Level.FINEST,
								rb.getResourceString("ensured.directory.exists",
										new Object[]{
											caller,
											targetDir.toAbsolutePath().toString()
										}), this);
					}
					Path targetFile = null;
					// Completed files use sanitized(name+date+time), plus ".cer" for certificates;
					// every other state uses the pending name from getPendingFilename.
					if (this.processState.get() == PROCESS_STATE_COMPLETE) {
						if (this.transmissionType == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
							targetFile = Paths.get(targetDir.toAbsolutePath().toString(),
									virtualFilenameToValidFilename(this.virtualFilename + this.virtualFileDate + this.virtualFileTime) + ".cer");
						} else {
							targetFile = Paths.get(targetDir.toAbsolutePath().toString(),
									virtualFilenameToValidFilename(this.virtualFilename + this.virtualFileDate + this.virtualFileTime));
						}
					} else {
						targetFile = Paths.get(targetDir.toAbsolutePath().toString(),
								this.getPendingFilename());
					}
					try {
						if (preferences.getBoolean("logprepostprocessing")) {
							logger.log(Level.FINEST,
									rb.getResourceString("file.move.start",
											new Object[]{
												caller,
												this.transmissionFilenameAbsolute,
												targetFile.toAbsolutePath().toString()
											}), this);
						}
						// Comparing absolute path strings skips the move when the file already
						// sits at its target, for example when two successive pending states map
						// to the same pending file.
						if (!this.transmissionFilenameAbsolute.equals(targetFile.toAbsolutePath().toString())) {
							Files.move(Paths.get(this.transmissionFilenameAbsolute), targetFile, StandardCopyOption.REPLACE_EXISTING);
							if (preferences.getBoolean("logprepostprocessing")) {
								logger.log(Level.FINEST,
										rb.getResourceString("file.move.success",
												caller), this);
							}
						} else {
							if (preferences.getBoolean("logprepostprocessing")) {
								logger.log(Level.FINEST,
										rb.getResourceString("file.move.skipped",
												caller), this);
							}
						}
					} catch (Exception e) {
						// A move failure is logged and rethrown as a RuntimeException. At that
						// point the new state is already stored and transmissionFilenameAbsolute
						// still names the old location.
						logger.log(Level.WARNING,
								rb.getResourceString("file.move.failed",
										new Object[]{
											caller,
											this.transmissionFilenameAbsolute,
											targetFile.toAbsolutePath().toString(),
											"[" + e.getClass().getSimpleName() + "] " + e.getMessage()
										}), this);
						throw new RuntimeException("[" + e.getClass().getSimpleName() + "] " + e.getMessage());
					}
					// Reached only after a successful or skipped move, so the path now names the
					// file's real location.
					this.transmissionFilenameAbsolute = targetFile.toAbsolutePath().toString();
				}
			}
		}
	}

	/**
	 * Outbound only! Starts the prepocessing for this transmission by copying
	 * the file from the outbox directory to the pending directory.
	 */
	public void startPreprocessingByCopy(IDBDriverManager dbDriverManager) throws Exception {
		// Copies the file into the pending directory for outbound preprocessing. The source in the
		// outbox is left untouched, and the instance is repointed to the copy.
		Path targetDir = null;
		Path targetFile = null;
		synchronized (this.processState) {
			// The next state (current + 1) only decides whether the "pending" segment is added.
			// For example, a current state of 7 gives 8 = COMPLETE and no pending segment, while
			// any lower state lands in pending.
			targetDir = Transmission.generateDir(this.processState.get() + 1, this.direction, this.transmissionType, this.transmissionReceiver, this.transmissionSender, this.virtualFilename, dbDriverManager);
			targetFile = Paths.get(targetDir.toAbsolutePath().toString(),
					this.getPendingFilename());
			// A copy failure propagates out before the path or either state changes, leaving the
			// instance as it was.
			Files.copy(Paths.get(this.transmissionFilenameAbsolute), targetFile, StandardCopyOption.REPLACE_EXISTING);
			this.transmissionFilenameAbsolute = targetFile.toAbsolutePath().toString();
			// The state is reset to PICKED_UP_FOR_PREPROCESSING whatever it was before, which
			// makes this usable for restarting a transfer.
			this.processState.set(PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING);
		}
		// Set under its own lock without the postprocessing check in setSendState, so no user
		// postprocessing is triggered here.
		synchronized (this.sendState) {
			this.sendState.set(SEND_STATE_PENDING);
		}
	}

	/**
	 * Rebuilds the Path from the stored string on each call, so it reflects any earlier move or
	 * copy.
	 */
	public Path getFile() {
		return Paths.get(this.transmissionFilenameAbsolute);
	}

	/**
	 * The direction argument is not used; this only delegates to setFile(Path).
	 */
	public void setFile(Path file, int direction) {
		this.setFile(file);
	}

	/**
	 * Reads under the same lock that state transitions hold, so it never sees a value in the
	 * middle of nextProcessStepPerformedTo.
	 */
	public int getProcessState() {
		synchronized (this.processState) {
			return (this.processState.get());
		}
	}

	public void setProcessState(int processState) {
		synchronized (this.processState) {
			this.processState.set(processState);
		}
	}

	public Partner getSessionSender() {
		return (this.sessionSender);
	}

	public void setSessionSender(Partner sessionSender) {
		this.sessionSender = sessionSender;
	}

	public Partner getSessionReceiver() {
		return sessionReceiver;
	}

	public void setSessionReceiver(Partner sessionReceiver) {
		this.sessionReceiver = sessionReceiver;
	}

	/**
	 * Stores the absolute form, so later comparisons with target paths in
	 * nextProcessStepPerformedTo compare like with like.
	 */
	public void setFile(Path filename) {
		this.transmissionFilenameAbsolute = filename.toAbsolutePath().toString();
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Returns the filesize in 1024 byte blocks
	 */
	public long getFileSizeIn1kBlocks() {
		// Reads the size from disk on each call, not from fullsize.
		long dataSize = 0;
		try {
			dataSize = Files.size(Paths.get(this.transmissionFilenameAbsolute));
			// Rounds up: 1500 bytes gives ceil(1.46) = 2 blocks, 1024 gives 1, and 0 gives 0.
			return ((long) Math.ceil(dataSize / 1024.0d));
		} catch (Exception e) {
			// An unreadable or missing file also reports 0 blocks.
			return (0);
		}
	}

	public boolean isRequestSignedEERP() {
		return requestSignedEERP;
	}

	public void setRequestSignedEERP(boolean requestSignedEERP) {
		this.requestSignedEERP = requestSignedEERP;
	}

	/**
	 * Returns the sendstate of the transmission
	 */
	public int getSendState() {
		// Locks the send-state holder so it never reads a value while setSendState is running
		// postprocessing.
		synchronized (this.sendState) {
			return (this.sendState.get());
		}
	}

	/**
	 * Returns the code for the last sendstate of the transmission, e.g. a
	 * SUCCESS code or a ERROR code, string data
	 */
	public String getSendStateCode() {
		synchronized (this.sendState) {
			return (this.sendState.getCode());
		}
	}

	/**
	 * Returns the sendstate message of the transmission, e.g. the exception
	 * message
	 */
	public String getSendStateMessage() {
		synchronized (this.sendState) {
			return (this.sendState.getMessage());
		}
	}

	/**
	 * Sets the sendstate of the transmission
	 */
	public void setSendState(IDBDriverManager dbDriverManager, int sendState) {
		// Maps each known state to a default code: only OK gets "SUCCESS", and the others get
		// "UNKNOWN" with an empty message. The code and message are stored only when this call
		// completes a pending transfer; otherwise just the state number changes.
		if (sendState == SEND_STATE_UNDEFINED) {
			setSendState(dbDriverManager, sendState, "UNKNOWN", "");
		}else if (sendState == SEND_STATE_PENDING) {
			setSendState(dbDriverManager, sendState, "UNKNOWN", "");
		} else if (sendState == SEND_STATE_OK) {
			setSendState(dbDriverManager, sendState, "SUCCESS", "");
		} else if (sendState == SEND_STATE_FAILED) {
			setSendState(dbDriverManager, sendState, "UNKNOWN", "");
		} else {
			// Values outside -1, 1, 2 and 3 are rejected before any state is touched.
			throw new IllegalArgumentException("Transmission.setSendState: Encountered illegal send state " + sendState + " for transmission");
		}
	}
	
	/**
	 * Sets state, code and message directly, without locking and without running postprocessing. A
	 * null message keeps the previous one.
	 */
	public void initializeSendState( int sendState, String sendStateCode, String sendStateMessage ){
		this.sendState.set(sendState, sendStateCode, sendStateMessage);
	}

	/**
	 * A transition from PENDING to OK or FAILED stores the code and message and runs user
	 * postprocessing while still holding the lock. Any other change stores only the state number
	 * and keeps the old code and message. For example, an OK reported twice runs postprocessing
	 * only the first time, because the second call no longer sees PENDING.
	 */
	public void setSendState(IDBDriverManager dbDriverManager, int sendState, String sendStateCode, String sendStateMessage) {
		synchronized (this.sendState) {
			if(this.sendState.get() == SEND_STATE_PENDING && ( sendState == SEND_STATE_FAILED || sendState == SEND_STATE_OK)){
				//get the current sendstate -> is this a finishing event?
				this.sendState.set(sendState, sendStateCode, sendStateMessage);
				// Postprocessing needs both business partners. With either one missing, the final
				// state is still stored but nothing runs.
				if (this.transmissionReceiver != null && this.transmissionSender != null) {
					UserDefinedPostProcessing postProcessing = new UserDefinedPostProcessing(dbDriverManager);
					// DIRECTION_BOTH matches neither branch, so no postprocessing runs for it.
					if (this.direction == DIRECTION_INBOUND) {
						postProcessing.execute(this, UserDefinedPostProcessing.DIRECTION_ON_RECEIPT);
					} else if( this.direction == DIRECTION_OUTBOUND){
						postProcessing.execute(this, UserDefinedPostProcessing.DIRECTION_ON_SEND);
					}
				}				
			}else{
				this.sendState.set(sendState);
			}
		}
	}

	public String getVirtualFilename() {
		return virtualFilename;
	}

	public void setVirtualFilename(String virtualFilename) {
		this.virtualFilename = virtualFilename;
	}

	public String getVirtualFileDate() {
		return virtualFileDate;
	}

	public void setVirtualFileDate(String virtualFileDate) {
		this.virtualFileDate = virtualFileDate;
	}

	/**
	 * Converts the Date through Field.toDateStr, whereas the String overload stores its argument
	 * unchecked.
	 */
	public void setVirtualFileDate(Date virtualFileDate) {
		this.virtualFileDate = Field.toDateStr(virtualFileDate);
	}

	public String getVirtualFileTime() {
		return virtualFileTime;
	}

	public void setVirtualFileTime(String virtualFileTime) {
		this.virtualFileTime = virtualFileTime;
	}

	/**
	 * Each call draws a fresh database counter value, even when the same Date is passed twice.
	 */
	public void setVirtualFileTime(IDBDriverManager dbDriverManager, Date virtualFileTime) {
		String counterStr = this.getNextVirtualFileTimeCounter(dbDriverManager);
		this.virtualFileTime = Field.toTimeStr(virtualFileTime, counterStr);
	}

	/**
	 * Gets the next OFTP2 virtual file time milliseconds counter from the
	 * database
	 */
	private String getNextVirtualFileTimeCounter(IDBDriverManager dbDriverManager) {
		// A new access object is created per call; the counter value is whatever NumbersAccessDB
		// returns next.
		NumbersAccessDB numbersAccess = new NumbersAccessDB(dbDriverManager);
		return (numbersAccess.getNextVirtualFileTimeCounter());
	}

	/**
	 * The full filesize, in bytes
	 */
	public long getFullsize() {
		return fullsize;
	}

	public void setFullsize(long fullsize) {
		this.fullsize = fullsize;
	}

	/**
	 * The current position in bytes
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * Not checked against fullsize; getProgressInPercent reports over 100 if position ever exceeds
	 * it.
	 */
	public void setPosition(long position) {
		this.position = position;
	}

	public int getDBId() {
		return dbId;
	}

	public void setDBId(int dbId) {
		this.dbId = dbId;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public long getInitTime() {
		return initTime;
	}

	/**
	 * Overrides the creation timestamp, for example when restoring a stored transmission.
	 */
	public void setInitTime(long initTime) {
		this.initTime = initTime;
	}

	public byte[] getVirtualFileHash() {
		return virtualFileHash;
	}

	public void setVirtualFileHash(byte[] virtualFileHash) {
		this.virtualFileHash = virtualFileHash;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	/**
	 * The type of the business transmission
	 */
	public int getTransmissionType() {
		return transmissionType;
	}

	/**
	 * The type of the business transmission
	 */
	public void setTransmissionType(int transmissionType) {
		this.transmissionType = transmissionType;
	}

	/**
	 * Sender of the business transmission as done with the OFTP2 protocol
	 */
	public Partner getTransmissionSender() {
		return transmissionSender;
	}

	/**
	 * Sender of the business transmission as done with the OFTP2 protocol
	 */
	public void setTransmissionSender(Partner transmissionSender) {
		this.transmissionSender = transmissionSender;
	}

	/**
	 * Receiver of the business transmission as done with the OFTP2 protocol
	 */
	public Partner getTransmissionReceiver() {
		return transmissionReceiver;
	}

	/**
	 * Receiver of the business transmission as done with the OFTP2 protocol
	 */
	public void setTransmissionReceiver(Partner transmissionReceiver) {
		this.transmissionReceiver = transmissionReceiver;
	}

	public String getUserdefinedId() {
		return userdefinedId;
	}

	/**
	 * A null id is stored as "--", so getUserdefinedId never returns null after this setter.
	 */
	public void setUserdefinedId(String userdefinedId) {
		if (userdefinedId == null) {
			userdefinedId = "--";
		}
		this.userdefinedId = userdefinedId;
	}

	/**
	 * "--" is the same placeholder that addToJSON writes when the id is null.
	 */
	private String userdefinedId = "--";
	/**
	 * Record format letter. The checks below compare it with "V" and "F", so it must stay
	 * non-null.
	 */
	private String format = "U";

	public String getRecordFormat() {
		return format;
	}

	public void setRecordFormat(String recordFormat) {
		this.format = recordFormat;
	}
	/**
	 * Record length for the record format; 0 unless set.
	 */
	private int formatRecordLength = 0;

	public int getRecordFormatLength() {
		return formatRecordLength;
	}

	public void setRecordFormatLength(int recordFormatLength) {
		this.formatRecordLength = recordFormatLength;
	}

	/**
	 * Each indent level adds one tab, so level 2 prefixes every line with two tabs and child
	 * elements with three.
	 */
	public String toXML(int indentlevel) {
		String indention = "";
		for (int i = 0; i < indentlevel; i++) {
			indention = indention + "\t";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(indention).append("<transmission>\n");
		builder.append(indention).append("\t<sendstate>");
		synchronized (this.sendState) {
			// A send state outside the four known values leaves the element empty.
			switch (this.sendState.get()) {
				case Transmission.SEND_STATE_UNDEFINED: {
					builder.append("UNDEFINED");
					break;
				}
				case Transmission.SEND_STATE_OK: {
					builder.append("OK");
					break;
				}
				case Transmission.SEND_STATE_PENDING: {
					builder.append("PENDING");
					break;
				}
				case Transmission.SEND_STATE_FAILED: {
					builder.append("FAILED");
					break;
				}
			}
		}
		builder.append("</sendstate>\n");
		builder.append(indention).append("\t<direction>");
		// Any direction other than INBOUND, including BOTH, is written as OUTBOUND.
		if (this.direction == Transmission.DIRECTION_INBOUND) {
			builder.append("INBOUND");
		} else {
			builder.append("OUTBOUND");
		}
		builder.append("</direction>\n");
		// All four partners are dereferenced, so toXML needs every partner set. Values are wrapped
		// as CDATA and are not escaped.
		builder.append(indention).append("\t<transmissionsender>").append(toCDATA(this.transmissionSender.getSSIDCODE())).append("</transmissionsender>\n");
		builder.append(indention).append("\t<transmissionreceiver>").append(toCDATA(this.transmissionReceiver.getSSIDCODE())).append("</transmissionreceiver>\n");
		builder.append(indention).append("\t<sessionsender>").append(toCDATA(this.sessionSender.getSSIDCODE())).append("</sessionsender>\n");
		builder.append(indention).append("\t<sessionreceiver>").append(toCDATA(this.sessionReceiver.getSSIDCODE())).append("</sessionreceiver>\n");
		builder.append(indention).append("\t<virtualfilename>").append(toCDATA(this.virtualFilename)).append("</virtualfilename>\n");
		builder.append(indention).append("\t<virtualfiledate>").append(toCDATA(this.virtualFileDate)).append("</virtualfiledate>\n");
		builder.append(indention).append("\t<virtualfiletime>").append(toCDATA(this.virtualFileTime)).append("</virtualfiletime>\n");
		builder.append(indention).append("\t<userdefinedid>").append(toCDATA(this.userdefinedId)).append("</userdefinedid>\n");
		builder.append(indention).append("</transmission>\n");
		return (builder.toString());
	}

	/**
	 * Adds the content of this transmission to the passed JSON array node as
	 * new object
	 */
	public void addToJSON(ArrayNode nodeRoot, Map<String, String> oftp2IdToNameMap) {
		// The formatter is built per call with the UTC zone, so initdate is written in UTC
		// regardless of the server's time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS' UTC'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		ObjectNode node = nodeRoot.addObject();
		//transmissionid allows to pick up the transmission for further actions
		node.put("transmissionid", this.virtualFilename + "|" + this.virtualFileDate + "|" + this.virtualFileTime);
		node.put("virtualfilename", this.virtualFilename);
		node.put("virtualfiledate", this.virtualFileDate);
		node.put("virtualfiletime", this.virtualFileTime);
		// Falls back to "--" when the id is null, matching the default used by setUserdefinedId.
		node.put("userdefinedid", this.userdefinedId == null ? "--" : this.userdefinedId);
		node.put("initdate", df.format(this.initTime));
		node.put("transmissionsenderid", this.transmissionSender.getSSIDCODE());
		// Partner names come from the caller's map keyed by SSID code; unmapped codes are shown as
		// "_UNKNOWN". All four partners must be non-null.
		node.put("transmissionsendername", oftp2IdToNameMap.getOrDefault(this.transmissionSender.getSSIDCODE(), "_UNKNOWN"));
		node.put("sessionsenderid", this.sessionSender.getSSIDCODE());
		node.put("sessionsendername", oftp2IdToNameMap.getOrDefault(this.sessionSender.getSSIDCODE(), "_UNKNOWN"));
		node.put("transmissionreceiverid", this.transmissionReceiver.getSSIDCODE());
		node.put("transmissionreceivername", oftp2IdToNameMap.getOrDefault(this.transmissionReceiver.getSSIDCODE(), "_UNKNOWN"));
		node.put("sessionreceiverid", this.sessionReceiver.getSSIDCODE());
		node.put("sessionreceivername", oftp2IdToNameMap.getOrDefault(this.sessionReceiver.getSSIDCODE(), "_UNKNOWN"));
		node.put("signed", this.signed);
		// The cipher suite code is shown only for encrypted transfers. Compression is always
		// labelled ZLIB when the flag is set.
		node.put("encryptioncipher", this.encrypted ? this.ciphersuite : "NONE");
		node.put("compression", this.compressed ? "ZLIB" : "NONE");
		node.put("state", this.getSendState());
		node.put("direction", this.direction);
		node.put("format", this.format);
		node.put("formatrecordlength", this.formatRecordLength);
		node.put("tls", this.ssl);
	}

	/**
	 * Wraps the content unchanged; a null value appears as the text "null".
	 */
	private String toCDATA(String content) {
		return ("<![CDATA[" + content + "]]>");
	}

	/**
	 * True only for record format "V" combined with at least one of compression, encryption or
	 * signing.
	 */
	public boolean formatIsVariableWithEncSigComp() {
		return ((this.getRecordFormat().equals("V"))
				&& (this.isCompressed() || this.isEncrypted() || this.isSigned()));
	}

	/**
	 * Same test as above, but for record format "F".
	 */
	public boolean formatIsFixedWithEncSigComp() {
		return ((this.getRecordFormat().equals("F"))
				&& (this.isCompressed() || this.isEncrypted() || this.isSigned()));
	}

	public String getCiphersuite() {
		return ciphersuite;
	}

	public void setCiphersuite(String ciphersuite) {
		this.ciphersuite = ciphersuite;
	}

	/**
	 * Returns the algorithm to ENCRYPT the data, NULL if no encryption is required
	 */
	public final String getDataEncryptionAlgorithm() {
		// Odd codes 01, 03 and 05 select 3des, and even codes 02, 04 and 06 select aes256. Any
		// other code, including "00", gives null even when encryption is on.
		if (!this.isEncrypted()) {
			return (null);
		}
		if (this.ciphersuite.equals("01")) {
			return ("3des");
		}
		if (this.ciphersuite.equals("02")) {
			return ("aes256");
		}
		if (this.ciphersuite.equals("03")) {
			return ("3des");
		}
		if (this.ciphersuite.equals("04")) {
			return ("aes256");
		}
		if (this.ciphersuite.equals("05")) {
			return ("3des");
		}
		if (this.ciphersuite.equals("06")) {
			return ("aes256");
		}
		return (null);
	}

	/**
	 * Returns the algorithm to SIGN the data, NULL if no signature is required
	 */
	public final String getDataSignatureAlgorithm() {
		// Codes 01 and 02 select sha1, 03 and 04 select sha-256, and 05 and 06 select sha-512. The
		// result depends on the signed flag, not on the encryption flag.
		if (!this.isSigned()) {
			return (null);
		}
		if (this.ciphersuite.equals("01")) {
			return ("sha1");
		}
		if (this.ciphersuite.equals("02")) {
			return ("sha1");
		}
		if (this.ciphersuite.equals("03")) {
			return ("sha-256");
		}
		if (this.ciphersuite.equals("04")) {
			return ("sha-256");
		}
		if (this.ciphersuite.equals("05")) {
			return ("sha-512");
		}
		if (this.ciphersuite.equals("06")) {
			return ("sha-512");
		}
		return (null);
	}

	/**
	 * Returns the algorithm to SIGN a EERP/NERP message, NULL if no signature
	 * is required
	 */
	public final String getEERPNERPSignatureAlgorithm() {
		// Uses the same code-to-hash table as getDataSignatureAlgorithm, but is gated by the
		// signed-EERP request flag instead of the signed flag.
		if (!this.isRequestSignedEERP()) {
			return (null);
		}
		if (this.ciphersuite.equals("01")) {
			return ("sha1");
		}
		if (this.ciphersuite.equals("02")) {
			return ("sha1");
		}
		if (this.ciphersuite.equals("03")) {
			return ("sha-256");
		}
		if (this.ciphersuite.equals("04")) {
			return ("sha-256");
		}
		if (this.ciphersuite.equals("05")) {
			return ("sha-512");
		}
		if (this.ciphersuite.equals("06")) {
			return ("sha-512");
		}
		return (null);
	}

	/**
	 * Computes the cipher suite for a transmission a message to a given partner
	 * Unspecified if any value is allowed. The cipher for the data is a
	 * complete collection of algorithms for encryption and signature
	 */
	public final String computeCipherSuite() {
		// A suite is derived only if some security feature is on. In that case the receiver must
		// be set, and its cipher and signature strings must be non-null.
		if (this.isRequestSignedEERP() || this.isEncrypted() || this.isSigned()) {
			Partner receiverOfTransmission = this.getTransmissionReceiver();
			// Any cipher other than "aes256" falls into the 3des branch. For example, an aes256
			// receiver with sha-256 gives "04", which getDataEncryptionAlgorithm maps back to
			// aes256 and the signature getters to sha-256.
			if (receiverOfTransmission.getCipher().equals("aes256")) {
				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha1")) {
					return ("02");
				}
				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha-256")) {
					return ("04");
				}
				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha-512")) {
					return ("06");
				}
			} else {

				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha1")) {
					return ("01");
				}
				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha-256")) {
					return ("03");
				}
				if (receiverOfTransmission.getSignatureAlgorithm().equals("sha-512")) {
					return ("05");
				}
			}
		}
		// Reached when no feature is on, or when the receiver's signature algorithm is none of the
		// three known names.
		return ("00");
	}

	/**
	 * Returns the file name of the source data file.
	 */
	public String getOriginalFilename() {
		return originalFilename;
	}

	/**
	 * Sets the file name of the source data file.
	 */
	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	/**
	 * Returns the filename of the copy of the raw outbound file data
	 */
	public String getTransmissionFilenameOutboundRaw() {
		return transmissionFilenameOutboundRaw;
	}

	/**
	 * Sets the filename of the copy of the raw outbound file data
	 */
	public void setTransmissionFilenameOutboundRaw(String filenameOutboundRaw) {
		this.transmissionFilenameOutboundRaw = filenameOutboundRaw;
	}

	/**
	 * Inbound and outbound postprocessing outcomes are stored separately, both starting at
	 * USER_DEFINED_POSTPROCESSING_NO_ERROR.
	 */
	private int userdefinedPostprocessStateInbound = 0;

	public int getUserdefinedPostprocessStateInbound() {
		return (userdefinedPostprocessStateInbound);
	}
	private int userdefinedPostprocessStateOutbound = 0;

	public void setUserdefinedPostprocessStateInbound(int userdefinedPostprocessState) {
		this.userdefinedPostprocessStateInbound = userdefinedPostprocessState;
	}

	public int getUserdefinedPostprocessStateOutbound() {
		return (userdefinedPostprocessStateOutbound);
	}

	public void setUserdefinedPostprocessStateOutbound(int userdefinedPostprocessState) {
		this.userdefinedPostprocessStateOutbound = userdefinedPostprocessState;
	}

	/**
	 * Saves a copy of the file to outbound_raw
	 */
	public void storeTransmissionFileOutboundRaw() throws Exception {
		// Copies the current data file to a new temp file and records its path. The working file
		// and transmissionFilenameAbsolute stay unchanged, so later moves do not affect the raw
		// copy.
		Path tempfile = OFTP2Tools.createTempFile("original_outbound_raw", ".data");
		Files.copy(Paths.get(this.transmissionFilenameAbsolute), tempfile, StandardCopyOption.REPLACE_EXISTING);
		this.transmissionFilenameOutboundRaw = tempfile.toAbsolutePath().toString();
	}
	
	/**
	 * Conversion directions usable for both preprocessing and postprocessing; createNewOutbound
	 * copies the receiver's preprocessing setting for data transfers.
	 */
	public final static int PREPOSTPROCESSING_EBCDIC_ASCII = 1;
    public final static int PREPOSTPROCESSING_ASCII_EBCDIC = 2;
    public final static int PREPOSTPROCESSING_NONE = 0;
	
    /**
     * NONE unless set; certificate transfers built by createNewOutbound keep this default.
     */
    private int preprocessing = PREPOSTPROCESSING_NONE;	
	
	public int getPreprocessing() {
		return preprocessing;
	}

	public void setPreprocessing(int preprocessing) {
		this.preprocessing = preprocessing;
	}
	
	/**
	 * NONE unless set; no code in this class sets it, so it only changes through
	 * setPostprocessing.
	 */
	private int postprocessing = PREPOSTPROCESSING_NONE;

	public int getPostprocessing() {
		return postprocessing;
	}

	public void setPostprocessing(int postprocessing) {
		this.postprocessing = postprocessing;
	}
	
	/**
	 * Holder for a state value with its code and message; callers synchronize on it
	 */
	private static class SynchronizedState implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The holder itself does no locking. Consistency relies on callers synchronizing on the
		 * holder instance, as the enclosing class does; initializeSendState is the one writer that
		 * does not.
		 */
		private int state;
		private String stateCode = "UNKNOWN";
		private String stateMessage = "";

		public SynchronizedState(int state) {
			this.state = state;
		}

		public String getCode() {
			return (stateCode);
		}

		public String getMessage() {
			return (this.stateMessage);
		}

		public int get() {
			return (this.state);
		}

		public void set(int newState) {
			this.state = newState;
		}
		
		/**
		 * Updates state and code together; the message is replaced only when a non-null one is
		 * given.
		 */
		public void set(int newState, String newStateCode, String newStateMessage) {
			this.state = newState;
			this.stateCode = newStateCode;
			// A null message keeps the earlier text, so a state change reported without a message
			// keeps the message from before.
			if( newStateMessage != null ){
				this.stateMessage = newStateMessage;
			}
		}
	}
}
