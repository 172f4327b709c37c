package de.dalladex.comm.oftp2.server.command;

import de.dalladex.comm.oftp2.util.ByteArrayUtil;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents an OFTP2 command buffer to exchange between client and
 * server.
 *
 * Field types: 1 = AN, 2 = N, 3 = TXT, 4 = BIN
 */
public class CommandExchangeBuffer implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Command command;
    /**
     * Keyed by field name. Every access also holds the map's own lock. Fixed-length fields are
     * stored already padded, and fields whose length comes from another field are stored as
     * passed.
     */
    private final Map<String, byte[]> contentMap = Collections.synchronizedMap(new HashMap<String, byte[]>());
    //resource bundle to localize errors
    private static final MecResourceBundle rb;

    static {
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleCommandExchangeBuffer.class.getName());
        } catch (MissingResourceException e) {
            // A missing bundle makes class initialisation fail, so no buffer can exist without the
            // localized error texts used by getFieldValueString and setContent.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * Creates a new instance of a command exchange buffer.
     *
     * @param command OFTP2 command which this buffer will hold
     */
    public CommandExchangeBuffer(Command command) {
        this.command = command;
        // Every field starts with its default value, so getContent yields a complete record before
        // any setter is called.
        this.initializeWithDefaults();
    }

    /**
     * Sets the field value. The passed value must not be longer then the fields
     * max. length. If the value is shorter then the field, padding takes
     * place.
     *
     */
    public void setFieldValue(String FIELDNAME, String value) {
        Field field = this.command.getField(FIELDNAME);
        // TXT fields are encoded as UTF-8. If writing fails, an event is raised and whatever bytes
        // reached the stream, possibly none, are stored.
        if (field.getType() == 3) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(byteOut, StandardCharsets.UTF_8);
                writer.write(value);
            } catch (Exception e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 100000);
                event.setSubject("Problem setting value to field " + FIELDNAME);
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            } finally {
                try {
                    if (writer != null) {
                        // Flushing pushes buffered characters into byteOut. Without it,
                        // toByteArray below could miss part of the value.
                        writer.flush();
                        writer.close();
                    }
                } catch (Exception e) {
                }
            }
            this.setFieldValue(FIELDNAME, byteOut.toByteArray());
        } else if (field.getType() == 1) {
            // AN values are first adjusted by FieldAN.replaceToBecomeValid, then encoded with the
            // platform default charset.
            value = FieldAN.replaceToBecomeValid(value);
            this.setFieldValue(FIELDNAME, value.getBytes());
        } else {
            /*
            binary and numeric fields are stored as the plain string bytes here
            */
            this.setFieldValue(FIELDNAME, value.getBytes());
        }
    }

    /**
     * Sets the field value. The passed value must not be longer then the fields
     * max. length. If the value is shorter then the field, padding takes
     * place.
     *
     */
    public void setFieldValue(String FIELDNAME, int value) {
        // Widened to long so binary fields also get the BigInteger encoding.
        this.setFieldValue(FIELDNAME, (long) value);
    }

    /**
     * Sets the field value. The passed value must not be longer then the fields
     * max. length. If the value is shorter then the field, padding takes
     * place.
     *
     */
    public void setFieldValue(String FIELDNAME, boolean value) {
        // Only the exact value "Y" reads back as true in getFieldValueBoolean.
        this.setFieldValue(FIELDNAME, value ? "Y" : "N");
    }

    /**Sets the value of a numeric field, binary fields get the big integer
     * representation
     *
     */
    public void setFieldValue(String FIELDNAME, long value) {
        Field field = this.command.getField(FIELDNAME);
        if (field.getType() == 4) {
            // Binary fields hold the minimal big-endian two's-complement form: 300 becomes {0x01,
            // 0x2C}, 128 becomes {0x00, 0x80} because of the sign byte, and 0 becomes {0x00}.
            BigInteger bigInt = new BigInteger(String.valueOf(value));
            this.setFieldValue(FIELDNAME, bigInt.toByteArray());
        } else {
            // Numeric fields hold the decimal digits, and padding is left to the byte[] setter.
            this.setFieldValue(FIELDNAME, String.valueOf(value).getBytes());
        }
    }

    /**
     * Returns the value of a field. Passing a name of a non existend field
     * throws a runtime exception
     *
     */
    public String getFieldValueString(String FIELDNAME) {
        Field field = this.command.getField(FIELDNAME);
        if (field.getType() == 3) {
            byte[] value = this.getFieldValue(FIELDNAME);
            String text = "";
            try {
                text = new String(value, StandardCharsets.UTF_8);
            } catch (Exception e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 100000);
                event.setSubject("Problem getting value from field " + FIELDNAME);
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
            return (text);
        } else if (field.getType() == 1) {
            /**
             * Show a warning if the field contains characters that are not
             * valid for a type AN field
             */
            String value = new String(this.getFieldValue(FIELDNAME));
            // Invalid AN content does not throw. It is logged and reported as an event, and the
            // value is still returned unchanged.
            boolean valueIsValid = FieldAN.containsValidChars(value);
            if (!valueIsValid) {
                String errorMessage = rb.getResourceString("invalid.content.an",
                        new Object[]{FIELDNAME, this.getCommand().getName(), value});
                Logger.getLogger("de.dalladex.oftp2").log(Level.WARNING, errorMessage);
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 1000);
                event.setSubject("Problem getting value from field " + FIELDNAME);
                event.setBody(errorMessage);
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
            return (value);
        } else {
            // N and BIN fields come back as the stored bytes decoded with the platform default
            // charset.
            return (new String(this.getFieldValue(FIELDNAME)));
        }
    }

    /**
     * Returns the value of a field. Passing a name of a non existend field
     * throws a runtime exception
     *
     */
    public boolean getFieldValueBoolean(String FIELDNAME) {
        byte[] fieldValue = this.getFieldValue(FIELDNAME);
        return (new String(fieldValue).equals("Y"));
    }

    /**
     * Returns the value of a field. Passing a name of a non existend field
     * throws a runtime exception
     *
     */
    public long getFieldValueLong(String FIELDNAME) {
        byte[] fieldValue = this.getFieldValue(FIELDNAME);
        Field field = this.command.getField(FIELDNAME);
        if (field.getType() == 4) {
            // Decoded as signed two's complement. An empty array makes this constructor throw
            // NumberFormatException, which is not caught here. longValue keeps only the low 64
            // bits.
            BigInteger bigInt = new BigInteger(fieldValue);
            return (bigInt.longValue());
        } else {
            long longValue = 0;
            try {
                // trim removes padding spaces. An empty or unparsable value yields 0.
                longValue = Long.parseLong(new String(fieldValue).trim());
            } catch (NumberFormatException e) {
            }
            return (longValue);
        }
    }

    /**
     * Returns the value of a field. Passing a name of a non existend field
     * throws a runtime exception
     *
     */
    public int getFieldValueInt(String FIELDNAME) {
        // The cast keeps only the low 32 bits of the long value.
        return ((int) this.getFieldValueLong(FIELDNAME));
    }

    /**
     * Sets the field value. The passed value must not be longer then the fields
     * max. length.
     *
     */
    public void setFieldValue(String FIELDNAME, byte[] newValue) {
        Field field = this.command.getField(FIELDNAME);
        // The unpadded length is checked, so a value may be shorter than the field but never
        // longer.
        if (newValue.length > field.getMaxLength()) {
            throw new IllegalArgumentException("setFieldValue: Passed field value for field " + FIELDNAME + " is longer then the max field value length (defined: " + field.getMaxLength() + ", passed: " + newValue.length);
        }
        if (field.getLengthGivenByField() == null) {
            // Padding to the field length keeps every following fixed field at its expected offset
            // in getContent.
            byte[] paddedValue = field.performPadding(newValue);
            synchronized (this.contentMap) {
                this.contentMap.put(FIELDNAME, paddedValue);
            }
        } else {
            //length is given by another field
            Field lengthGivenByField = field.getLengthGivenByField();
            String lengthGivenByFieldName = lengthGivenByField.getName();
            //set the size field according to the passed size
            this.setFieldValue(lengthGivenByFieldName, newValue.length);
            synchronized (this.contentMap) {
                this.contentMap.put(FIELDNAME, newValue);
            }
        }
    }

    /**
     * Returns the raw value of a field, an empty array if no value is set
     */
    public byte[] getFieldValue(String FIELDNAME) {
        byte[] value = null;
        synchronized (this.contentMap) {
            value = this.contentMap.get(FIELDNAME);
        }
        if (value == null) {
            // An unset field reads as empty and adds zero bytes to getContent.
            value = new byte[0];
        }
        return (value);
    }

    public Command getCommand() {
        return (this.command);
    }

    private int getLength() {
        int length = 0;
        for (Field field : this.getCommand().getFields()) {
            byte[] value = this.getFieldValue(field.getName());
            length += value.length;
        }
        return (length);
    }

    /**
     * Returns all fields as on single byte field. This is a must for sending
     */
    public byte[] getContent() {
        // Fields are concatenated in getFields order with no separators.
        byte[] content = new byte[this.getLength()];
        int offset = 0;
        for (Field field : this.getCommand().getFields()) {
            byte[] value = this.getFieldValue(field.getName());
            System.arraycopy(value, 0, content, offset, value.length);
            offset += value.length;
        }
        return (content);
    }

    /**
     * Sets the whole content of all fields with bytes - for example if a TCP/IP
     * message has been received
     */
    public void setContent(byte[] content) {
        synchronized (this.contentMap) {
            // After a structure error partway through, only the fields parsed so far are present,
            // and the rest read as empty arrays.
            this.contentMap.clear();
        }
        int offset = 0;
        for (Field field : this.getCommand().getFields()) {
            boolean skip = false;
            //skip-if evaluation
            if (field.getType() == 2) {
                FieldN fieldN = (FieldN) field;
                if (fieldN.getSkipOnParsingForFoundContent() != null) {
                    //iterate over the content rules if the field should be skipped
                    for (byte singleByte : fieldN.getSkipOnParsingForFoundContent()) {
                        // Peeking at the next byte needs at least one unread byte, otherwise a
                        // localized structure error is thrown.
                        if (offset > (content.length - 1)) {
                            throw new RuntimeException((rb.getResourceString("error.command.structure",
                                    new Object[]{
                                        this.getCommand().getName()
                                    })));
                        }
                        //skip this field for parsing?
                        if (content[offset] == singleByte) {
                            synchronized (this.contentMap) {
                                this.contentMap.put(field.getName(), field.getDefaultValue());
                                skip = true;
                            }
                        }
                    }
                }
            }
            if (!skip) {
                int length = 0;
                if (field.getLengthGivenByField() == null) {
                    length = field.getMaxLength();
                } else {
                    // The length field must come earlier in getFields than the field it sizes,
                    // since it has to be parsed already. A binary length {0x00, 0x14} gives 20.
                    length = this.getFieldValueInt(field.getLengthGivenByField().getName());
                }
                // Too little input gives a localized structure error instead of an index
                // exception. Bytes beyond the last field are ignored.
                if ((offset + length) > content.length) {
                    throw new RuntimeException(rb.getResourceString("error.command.structure",
                            new Object[]{
                                this.getCommand().getName()
                            }));
                }
                byte[] value = new byte[length];
                System.arraycopy(content, offset, value, 0, value.length);
                offset += length;
                synchronized (this.contentMap) {
                    this.contentMap.put(field.getName(), value);
                }
            }
        }
    }

    /**
     * Sets the content of every field to its default value. This is called when
     * the class is created.
     */
    private void initializeWithDefaults() {
        synchronized (this.contentMap) {
            this.contentMap.clear();
        }
        for (Field field : command.getFields()) {
            byte[] defaultValue = field.getDefaultValue();
            synchronized (this.contentMap) {
                this.contentMap.put(field.getName(), defaultValue);
            }
        }
    }

    /**
     * Returns the offset for this field. It is the number of bytes counted from
     * the beginning of the cmd header.
     */
    public int getFieldOffset(String FIELD_NAME) {
        // Fixed fields count at their max length and variable fields at their length field's
        // value. In EERP, EERPDATE starts at 1 + 26 + 3 = 30.
        int offset = 0;
        for (Field field : this.getCommand().getFields()) {
            if (field.getName().equals(FIELD_NAME)) {
                return (offset);
            }
            if (field.getLengthGivenByField() == null) {
                offset += field.getMaxLength();
            } else {
                int lengthByContent = this.getFieldValueInt(field.getLengthGivenByField().getName());
                offset += lengthByContent;
            }
        }
        // Only reached when no field of the command has that name.
        throw new IllegalArgumentException("Field " + FIELD_NAME + " is not defined in the Command " + this.getCommand().getDescription());
    }

    /**
     * Returns a string representation of the whole command exchange buffer -
     * contains header and body data, type, id etc
     */
    public String toDisplay(String direction) {
        StringBuilder builder = new StringBuilder("\n");
        // The formatter writes into the same builder, so format calls and appends land in call
        // order.
        Formatter formatter = new Formatter(builder);

        //go throug the fields and look what size the string representation is
        int maxDescriptionLength = 0;
        int maxNameLength = 0;
        int maxValueLength = 0;
        //required to show the offset
        int maxOffsetLength = 4;
        //lenght of the type field - type(length), for example X(26)
        int maxFieldFormatLength = 5;
        for (Field field : this.getCommand().getFields()) {
            maxDescriptionLength = Math.max(maxDescriptionLength, field.getDescription().length());
            maxNameLength = Math.max(maxNameLength, field.getName().length());
            //only calculate the size here if the length is "fix"
            if (field.getLengthGivenByField() == null) {
                /**
                 * +2 because the text shown here is not only the plain value
                 * length, but "'text'" Otherwise fix fields are not displayed
                 * nice
                 */
                maxValueLength = Math.max(maxValueLength, field.getMaxLength() + 2);
            }
        }
        //"o-------...."
        int lineLength = 5 + maxDescriptionLength + maxNameLength + maxValueLength + maxOffsetLength + maxFieldFormatLength + direction.length() + 2;
        builder.append("o");
        for (int i = 0; i < lineLength; i++) {
            builder.append("-");
        }
        //"|       NAME Description [direction"
        builder.append("\n|").
                append("       ").append(this.getCommand().getName()).
                append(" ").
                append(this.getCommand().getDescription()).
                append(" [").
                append(direction);
        /**
         * Command has a generic decription of the return code - get the
         * specific represented code
         */
        if (this.getCommand().getCodeFieldName() != null) {
            // The code field is read as an int and described by the command, for example EFNA's
            // reason text.
            int codeValue = getFieldValueInt(this.getCommand().getCodeFieldName());
            String humanReadableCodeStr = this.getCommand().getCodeDescription(codeValue) + " with code '" + codeValue + "'";
            builder.
                    append(", ").
                    append(humanReadableCodeStr);
        }
        builder.append("]");
        //a command may have multiple phase descriptions
        for (String phaseDescription : this.getCommand().getPhaseDescription()) {
            builder.append("\n|").
                    append("       ").append(phaseDescription);
        }
        builder.
                append("\no");
        for (int i = 0; i < lineLength; i++) {
            builder.append("-");
        }

        for (Field field : this.getCommand().getFields()) {
            builder.append("\n|");
            formatter.format("%" + maxOffsetLength + "s", this.getFieldOffset(field.getName()));
            builder.append(" | ");
            StringBuilder fieldFormatBuilder = new StringBuilder();
            // Field types shown as U = BIN, X = AN, 9 = N, T = TXT. A variable length is shown as
            // "(n)".
            if (field.getType() == 4) {
                fieldFormatBuilder.append("U");
            } else if (field.getType() == 1) {
                fieldFormatBuilder.append("X");
            } else if (field.getType() == 2) {
                fieldFormatBuilder.append("9");
            } else if (field.getType() == 3) {
                fieldFormatBuilder.append("T");
            }
            fieldFormatBuilder.append("(");
            if (field.getLengthGivenByField() == null) {
                fieldFormatBuilder.append(String.valueOf(field.getMaxLength()));
            } else {
                fieldFormatBuilder.append("n");
            }
            fieldFormatBuilder.append(")");
            formatter.format("%-" + maxFieldFormatLength + "s", fieldFormatBuilder.toString());

            builder.append(" | ");
            formatter.format("%-" + maxNameLength + "s", field.getName());
            builder.append(" | ");
            formatter.format("%-" + maxDescriptionLength + "s", field.getDescription());
            builder.append(" | ");
            byte[] fieldValue = this.getFieldValue(field.getName());
            String valueStr = null;
            //this is an output for readable (printable) content
            if (field.getType() != 4) {
                valueStr = "'" + new String(fieldValue) + "'";
                formatter.format("%-" + maxValueLength + "s", valueStr);
                builder.append(" | [");
                builder.append(ByteArrayUtil.toHexDisplay(fieldValue));
                builder.append("]");
            } //this is an output for binary content -> different behaviour
            else {
                valueStr = "binary";
                formatter.format("%-" + maxValueLength + "s", valueStr);
                builder.append(" | [");
                builder.append("Array, length = ");
                builder.append(fieldValue.length);
                FieldBIN bin = (FieldBIN) field;
                // Hex content is shown only for binary fields that allow it, such as the EERP
                // hash. Otherwise only the length is printed.
                if (bin.displayContentInLog() && fieldValue.length > 0) {
                    builder.append(": ");
                    builder.append(ByteArrayUtil.toHexDisplay(fieldValue));
                }
                builder.append("]");
            }
        }
        //closing line
        builder.append("\n").
                append("o");
        for (int i = 0; i < lineLength; i++) {
            builder.append("-");
        }
        return (builder.toString());
    }

    /**
     * Use for testing purposes only
     */
    public static void testCommand(Command command, byte[] data) {
        // Parses the bytes through setContent and prints the layout to standard output.
        CommandExchangeBuffer buffer = new CommandExchangeBuffer(command);
        buffer.setContent(data);
        System.out.println(buffer.toDisplay("TEST"));
    }
}
