package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.server.transmission.Transmission;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the data of a transmission to the directory that is the first parameter of the event: on
 * send the copy of the raw outbound data (named as the original file), on receipt the received
 * file
 */
public class ExecuteMoveToDir implements IProcessingExecution {

    private static final Logger logger = Logger.getLogger("de.dalladex.oftp2");

    @Override
    public void executeProcessOnSend(Transmission transmission, ProcessingEvent event) throws Exception {
        Path source = Paths.get(transmission.getTransmissionFilenameOutboundRaw());
        String filename = transmission.getOriginalFilename() != null
                ? Paths.get(transmission.getOriginalFilename()).getFileName().toString() : source.getFileName().toString();
        this.move(transmission, source, Paths.get(event.getParameter().get(0), filename));
    }

    @Override
    public void executeProcessOnReceipt(Transmission transmission, ProcessingEvent event) throws Exception {
        Path source = transmission.getFile();
        this.move(transmission, source, Paths.get(event.getParameter().get(0), source.getFileName().toString()));
    }

    private void move(Transmission transmission, Path source, Path target) throws Exception {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        logger.log(Level.INFO, transmission.getInfoDisplayFile() + ": Moved [" + source.toAbsolutePath()
                + "] to [" + target.toAbsolutePath() + "]", transmission);
    }

}
