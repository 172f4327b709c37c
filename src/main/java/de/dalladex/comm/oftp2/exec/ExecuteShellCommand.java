/*
 * Runs a configured shell command after a file has been sent or received, taking the command text
 * from the first parameter of the processing event. Each method rewrites placeholders such as
 * ${filename} or ${sender} one at a time through replace, which stores the real value in the
 * shared arguments list and leaves a numbered reference such as ${1} in the command; every
 * substitution is logged. The rewritten command and the argument list then go to Exec.start with
 * the process output logged line by line, and a non-zero return code is thrown to the caller.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.Exec;
import de.dalladex.util.MecResourceBundle;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a shell command in case that data has been sent or received
 *
 *
 */
public class ExecuteShellCommand implements IProcessingExecution {

    private static final Logger logger = Logger.getLogger("de.dalladex.oftp2");

    /**
     * Set once in the constructor; ResourceBundle.getBundle picks the subclass matching the
     * default locale, for example the _de variant.
     */
    private MecResourceBundle rb = null;
    /**
     * The values of the replaced variables, passed to the shell as its arguments
     */
    private final List<String> arguments = new ArrayList<String>();

    /**
     * A missing bundle becomes an unchecked RuntimeException naming the bundle class, so the
     * object cannot be built without its messages; a bundle of another type makes the cast throw
     * ClassCastException.
     */
    public ExecuteShellCommand() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleExecuteShellCommand.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName()
                    + " not found.");
        }
    }

    @Override
    public void executeProcessOnSend(Transmission transmission, ProcessingEvent event) throws Exception {
        Partner sessionSender = transmission.getSessionSender();
        Partner sessionReceiver = transmission.getSessionReceiver();
        Partner transmissionSender = transmission.getTransmissionSender();
        Partner transmissionReceiver = transmission.getTransmissionReceiver();
        // Only the first event parameter is read; getParameter returns a copy of the list, and an
        // event with no parameters makes get(0) throw IndexOutOfBoundsException.
        String rawCommand = event.getParameter().get(0);
        //===================SEND=======================================
        logger.log(Level.INFO, this.rb.getResourceString("executing.send",
                transmission.getInfoDisplayFile()), transmission);
        // This header message is followed by one log line per placeholder from
        // logReplacementVariable, so the log lists every value the command can use.
        logger.log(Level.INFO, this.rb.getResourceString("executing.command.parameter",
                transmission.getInfoDisplayFile()), transmission);
        //replace variables
        String command = replace(rawCommand, "${filename}",
                Paths.get(transmission.getTransmissionFilenameOutboundRaw()).getFileName().toString());
        logReplacementVariable("${filename}", Paths.get(transmission.getTransmissionFilenameOutboundRaw()).getFileName().toString(), transmission);
        // ${filepath} is the absolute path of that file's parent directory; a raw name with no
        // parent part makes getParentFile return null and this line throw NullPointerException.
        String filepath = Paths.get(transmission.getTransmissionFilenameOutboundRaw()).toFile().getParentFile().getAbsolutePath();
        command = replace(command, "${filepath}", filepath);
        logReplacementVariable("${filepath}", filepath, transmission);
        // A missing original file name becomes an empty string rather than the text null that
        // replace would otherwise insert.
        command = replace(command, "${original_filename}", transmission.getOriginalFilename() != null ? transmission.getOriginalFilename() : "");
        logReplacementVariable("${original_filename}", transmission.getOriginalFilename() != null ? transmission.getOriginalFilename() : "", transmission);
        //partner
        command = replace(command, "${sender}", sessionSender.getName());
        logReplacementVariable("${sender}", sessionSender.getName(), transmission);
        command = replace(command, "${sender_ssid}", sessionSender.getSSIDCODE());
        logReplacementVariable("${sender_ssid}", sessionSender.getSSIDCODE(), transmission);
        command = replace(command, "${receiver}", sessionReceiver.getName());
        logReplacementVariable("${receiver}", sessionReceiver.getName(), transmission);
        command = replace(command, "${receiver_ssid}", sessionReceiver.getSSIDCODE());
        logReplacementVariable("${receiver_ssid}", sessionReceiver.getSSIDCODE(), transmission);
        command = replace(command, "${originator}", transmissionSender.getName());
        logReplacementVariable("${originator}", transmissionSender.getName(), transmission);
        command = replace(command, "${originator_sfid}", transmissionSender.getSSIDCODE());
        logReplacementVariable("${originator_sfid}", transmissionSender.getSSIDCODE(), transmission);
        command = replace(command, "${destination}", transmissionReceiver.getName());
        logReplacementVariable("${destination}", transmissionReceiver.getName(), transmission);
        command = replace(command, "${destination_sfid}", transmissionReceiver.getSSIDCODE());
        logReplacementVariable("${destination_sfid}", transmissionReceiver.getSSIDCODE(), transmission);
        //transmission meta data
        command = replace(command, "${virtualfilename}", transmission.getVirtualFilename());
        logReplacementVariable("${virtualfilename}", transmission.getVirtualFilename(), transmission);
        command = replace(command, "${virtualfiletime}", transmission.getVirtualFileTime());
        logReplacementVariable("${virtualfiletime}", transmission.getVirtualFileTime(), transmission);
        command = replace(command, "${virtualfiledate}", transmission.getVirtualFileDate());
        logReplacementVariable("${virtualfiledate}", transmission.getVirtualFileDate(), transmission);
        command = replace(command, "${userdefinedid}", transmission.getUserdefinedId());
        logReplacementVariable("${userdefinedid}", transmission.getUserdefinedId(), transmission);
        command = replace(command, "${filedescription}", transmission.getFileDescription() != null ? transmission.getFileDescription() : "");
        logReplacementVariable("${filedescription}", transmission.getFileDescription() != null ? transmission.getFileDescription() : "", transmission);       
        //now execute the command
        logger.log(Level.INFO, this.rb.getResourceString("executing.command.display", new Object[]{
            transmission.getInfoDisplayFile(), command}), transmission);
        // The command holds only numbered references while the values travel separately in
        // this.arguments; each output stream gets its own ShellLoggerOutputStream, so the two keep
        // separate line buffers.
        Exec exec = new Exec();
        int returnCode = exec.start(command, this.arguments,
                new PrintStream(new ShellLoggerOutputStream(logger, transmission)),
                new PrintStream(new ShellLoggerOutputStream(logger, transmission)));
        logger.log(Level.INFO, this.rb.getResourceString("executed.command",
                new Object[]{
                    transmission.getVirtualFilename(),
                    String.valueOf(returnCode)
                }), transmission);
        // A non-zero return code is raised as a checked Exception whose message carries the code,
        // e.g. Returncode=2, after the result has been logged.
        if (returnCode != 0) {
            throw new Exception("Returncode=" + returnCode);
        }
    }
    
    /**
     * Writes one INFO line per placeholder as display-file:"name"="value", passing the
     * transmission as the log parameter.
     */
    private void logReplacementVariable(String name, String value, Transmission transmission){
        logger.log(Level.INFO, transmission.getInfoDisplayFile() + ":\""+name+"\"=\""+value+"\"", transmission);   
    }

    /**
     * Mirrors the send path but reads the received file through getFile, has no
     * ${original_filename}, and adds ${transmissionid}.
     */
    @Override
    public void executeProcessOnReceipt(Transmission transmission, ProcessingEvent event) throws Exception {
        Partner sessionSender = transmission.getSessionSender();
        Partner sessionReceiver = transmission.getSessionReceiver();
        Partner transmissionSender = transmission.getTransmissionSender();
        Partner transmissionReceiver = transmission.getTransmissionReceiver();
        String rawCommand = event.getParameter().get(0);
        //===================RECEIVE=====================================
        logger.log(Level.INFO, this.rb.getResourceString("executing.receipt",
                transmission.getInfoDisplayFile()), transmission);
        // Only the file name part of the received path is kept; wrapping it in a File and calling
        // getName again leaves it unchanged.
        String filename = transmission.getFile().getFileName().toString();
        logger.log(Level.INFO, this.rb.getResourceString("executing.command.parameter",
                transmission.getInfoDisplayFile()), transmission);
        //replace variables
        String command = replace(rawCommand, "${filename}",
                new File(filename).getName());
        logReplacementVariable("${filename}", new File(filename).getName(), transmission);
        String filepath = transmission.getFile().toFile().getParentFile().getAbsolutePath();
        command = replace(command, "${filepath}", filepath);
        logReplacementVariable("${filepath}", filepath, transmission);
        //partner
        command = replace(command, "${sender}", sessionSender.getName());
        logReplacementVariable("${sender}", sessionSender.getName(), transmission);
        command = replace(command, "${sender_ssid}", sessionSender.getSSIDCODE());
        logReplacementVariable("${sender_ssid}", sessionSender.getSSIDCODE(), transmission);
        command = replace(command, "${receiver}", sessionReceiver.getName());
        logReplacementVariable("${receiver}", sessionReceiver.getName(), transmission);
        command = replace(command, "${receiver_ssid}", sessionReceiver.getSSIDCODE());
        logReplacementVariable("${receiver_ssid}", sessionReceiver.getSSIDCODE(), transmission);
        command = replace(command, "${originator}", transmissionSender.getName());
        logReplacementVariable("${originator}", transmissionSender.getName(), transmission);
        command = replace(command, "${originator_sfid}", transmissionSender.getSSIDCODE());
        logReplacementVariable("${originator_sfid}", transmissionSender.getSSIDCODE(), transmission);
        command = replace(command, "${destination}", transmissionReceiver.getName());
        logReplacementVariable("${destination}", transmissionReceiver.getName(), transmission);
        command = replace(command, "${destination_sfid}", transmissionReceiver.getSSIDCODE());
        logReplacementVariable("${destination_sfid}", transmissionReceiver.getSSIDCODE(), transmission);
        //transmission meta data
        command = replace(command, "${virtualfilename}", transmission.getVirtualFilename());
        logReplacementVariable("${virtualfilename}", transmission.getVirtualFilename(), transmission);
        command = replace(command, "${virtualfiletime}", transmission.getVirtualFileTime());
        logReplacementVariable("${virtualfiletime}", transmission.getVirtualFileTime(), transmission);
        command = replace(command, "${virtualfiledate}", transmission.getVirtualFileDate());
        logReplacementVariable("${virtualfiledate}", transmission.getVirtualFileDate(), transmission);
        command = replace(command, "${userdefinedid}", transmission.getUserdefinedId());
        logReplacementVariable("${userdefinedid}", transmission.getUserdefinedId(), transmission);
        // ${transmissionid} joins virtual file name, date and time with pipes; a file named ORDERS
        // with date D and time T gives ORDERS|D|T.
        command = replace(command, "${transmissionid}",
                transmission.getVirtualFilename() + "|"
                + transmission.getVirtualFileDate() + "|" + transmission.getVirtualFileTime());
        logReplacementVariable("${transmissionid}", transmission.getVirtualFilename() + "|"
                + transmission.getVirtualFileDate() + "|" + transmission.getVirtualFileTime(), transmission);
        command = replace(command, "${filedescription}", transmission.getFileDescription() != null ? transmission.getFileDescription() : "");
        logReplacementVariable("${filedescription}", transmission.getFileDescription() != null ? transmission.getFileDescription() : "", transmission);        
        //now execute the command
        logger.log(Level.INFO, this.rb.getResourceString("executing.command.display", new Object[]{
            transmission.getVirtualFilename(), command}), transmission);
        // Receipt uses the same Exec call and return-code rule as send, so a failing command
        // reaches the caller as an Exception.
        Exec exec = new Exec();
        int returnCode = exec.start(command, this.arguments,
                new PrintStream(new ShellLoggerOutputStream(logger, transmission)),
                new PrintStream(new ShellLoggerOutputStream(logger, transmission)));
        logger.log(Level.INFO, this.rb.getResourceString("executed.command",
                new Object[]{
                    transmission.getVirtualFilename(),
                    String.valueOf(returnCode)
                }), transmission);
        if (returnCode != 0) {
            throw new Exception("Returncode=" + returnCode);
        }
    }

    /**
     * Replaces the tag by a reference to the value, which goes to the shell as an argument of its
     * own: a value is never read as shell syntax
     */
    private String replace(String source, String tag, String value) {
        // A null source returns null before any argument is added, so the numbering of later calls
        // is not shifted.
        if (source == null) {
            return (null);
        }
        // String.valueOf turns a null value into the four-letter text null, which is then passed
        // as the argument.
        this.arguments.add(String.valueOf(value));
        // The reference number is the list size after adding, so it is the 1-based position of
        // this value: the third call on a fresh instance yields ${3}.
        String replacement = "${" + this.arguments.size() + "}";
        int index;
        StringBuilder buffer = new StringBuilder();
        // Each pass copies the text before the next tag, writes the reference and drops both from
        // source, so every occurrence is replaced and inserted references are never rescanned;
        // e.g. "cp ${filename} ${filename}" becomes "cp ${1} ${1}" on the first call.
        while (true) {
            index = source.indexOf(tag);
            if (index == -1) {
                break;
            }
            buffer.append(source.substring(0, index));
            buffer.append(replacement);
            source = source.substring(index + tag.length());
        }
        // Whatever follows the last tag, or the whole source when the tag is absent, is appended
        // unchanged.
        buffer.append(source);
        return (buffer.toString());
    }

}
