/*
 * Each test stores a sender and a receiver whose send-success event is switched on with a process
 * type and one parameter. It then creates, stores and inserts an outbound transmission and sets
 * its send state to OK, which is expected to start the configured process in the background. The
 * tests then poll for the effect: a file written by a shell command, a moved file, or a post
 * processing state stored in the database.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.partner.PartnerEventInformation;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDBTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * When an outbound transmission is sent, the "on send" event of its receiver runs
 */
public class UserDefinedPostProcessingTest {

    @TempDir
    Path dir;

    /**
     * Stores a receiver whose send success event runs the process with the parameter, sends a
     * transmission to it and returns the transmission
     */
    private Transmission send(String receiverSSIDCODE, int processType, String parameter) throws Exception {
        PartnerAccessDB partnerAccess = new PartnerAccessDB(DBDriverManagerHSQL.instance());
        Partner sender = TransmissionAccessDBTest.storedPartner("O0013EXECSENDER");
        Partner receiver = TransmissionAccessDBTest.storedPartner(receiverSSIDCODE);
        // Three settings make up one event: whether it is used, which process runs, and the
        // parameter list, here with a single string.
        receiver.getPartnerEvents().setUse(PartnerEventInformation.TYPE_SEND_SUCCESS, true);
        receiver.getPartnerEvents().setProcess(PartnerEventInformation.TYPE_SEND_SUCCESS, processType);
        receiver.getPartnerEvents().setParameter(PartnerEventInformation.TYPE_SEND_SUCCESS, Arrays.asList(parameter));
        partnerAccess.updatePartner(receiver);
        // Read back after the update so the transmission is built with the receiver exactly as
        // stored.
        receiver = partnerAccess.getPartner(receiverSSIDCODE);
        Path file = Files.writeString(this.dir.resolve("order.txt"), "data");
        Transmission transmission = Transmission.createNewOutbound(DBDriverManagerHSQL.instance(),
                Transmission.TRANSMISSIONTYPE_DATA, file, "order.txt", sender, receiver,
                Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, "ORDERS", "Tom's orders", sender, receiver);
        // The raw outbound file is stored before the insert; testMoveToDirOnSend checks that this
        // file is gone afterwards.
        transmission.storeTransmissionFileOutboundRaw();
        new TransmissionAccessDB(DBDriverManagerHSQL.instance()).insertTransmission(transmission);
        // Setting the send state to OK is what triggers the event. The method returns at once, and
        // the effects arrive later.
        transmission.setSendState(DBDriverManagerHSQL.instance(), Transmission.SEND_STATE_OK);
        return (transmission);
    }

    /**
     * Waits at most 20 seconds and never fails by itself; the caller's next assertion fails if the
     * file never appears.
     */
    private void waitFor(Path file) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Files.exists(file) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @Test
    public void testShellCommandOnSend() throws Exception {
        Path out = this.dir.resolve("shell.txt");
        Transmission transmission = this.send("O0013EXECSHELL",
                PartnerEventInformation.PROCESS_EXECUTE_SHELL,
                "echo ${virtualfilename} ${receiver_ssid} ${original_filename} ${filedescription} > " + out + ".tmp && mv " + out + ".tmp " + out);
        this.waitFor(out);
        // Each placeholder is replaced: virtualfilename by ORDERS, receiver_ssid by
        // O0013EXECSHELL, original_filename by order.txt, and filedescription by Tom's orders.
        assertEquals("ORDERS O0013EXECSHELL order.txt Tom's orders", Files.readString(out).trim());
        assertEquals(0, transmission.getUserdefinedPostprocessStateOutbound());
    }

    @Test
    public void testMoveToDirOnSend() throws Exception {
        Path target = this.dir.resolve("archive");
        Transmission transmission = this.send("O0013EXECMOVE", PartnerEventInformation.PROCESS_MOVE_TO_DIR, target.toString());
        this.waitFor(target.resolve("order.txt"));
        assertEquals("data", Files.readString(target.resolve("order.txt")));
        // The raw outbound file is moved rather than copied, so its old path no longer exists.
        assertFalse(Files.exists(Path.of(transmission.getTransmissionFilenameOutboundRaw())));
    }

    @Test
    public void testFailingCommandMarksTransmission() throws Exception {
        // The exit status 3 is non-zero, which should mark the transmission as having an execution
        // problem.
        Transmission transmission = this.send("O0013EXECFAIL", PartnerEventInformation.PROCESS_EXECUTE_SHELL, "exit 3");
        TransmissionAccessDB access = new TransmissionAccessDB(DBDriverManagerHSQL.instance());
        long end = System.currentTimeMillis() + 20000;
        Transmission stored = null;
        // Polls the stored row because the state is written to the database. On timeout, the
        // assertion reports the last value read.
        while (System.currentTimeMillis() < end) {
            stored = access.getTransmissionAsTransaction(transmission.getVirtualFilename(),
                    transmission.getVirtualFileDate(), transmission.getVirtualFileTime());
            if (stored.getUserdefinedPostprocessStateOutbound() == Transmission.USER_DEFINED_POSTPROCESSING_EXEC_PROBLEM) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(Transmission.USER_DEFINED_POSTPROCESSING_EXEC_PROBLEM, stored.getUserdefinedPostprocessStateOutbound());
    }

}
