/*
 * Base of every tunnel message and home of its binary codec. Subclasses give their type and write
 * their own fields; serialize prefixes the type byte, and the static deserialize switches on that
 * byte to rebuild the right subclass from the same field order. Shared helpers encode byte arrays
 * with an int length and UUIDs as two longs.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A message of the tunnel protocol. Its binary form is one type byte followed by the fields of
 * the message; byte arrays are written as an int length and the bytes.
 */
public abstract class ProtocolMessage {

    /**
     * The ordinal is the type byte on the wire, so both sides must share this order; reordering or
     * inserting constants changes the meaning of existing bytes.
     */
    public enum MessageType {
        HANDSHAKE, AUTH_CHALLENGE, AUTH_RESPONSE, ERROR, STREAM_DATA, STREAM_ACK, STREAM_CLOSE
    }

    public abstract MessageType getType();

    protected abstract void writeFields(DataOutputStream out) throws IOException;

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(getType().ordinal());
        writeFields(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads a message back from its binary form; an unknown type, a short frame or trailing bytes
     * throw IOException.
     */
    public static ProtocolMessage deserialize(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int type = in.readUnsignedByte();
        // readUnsignedByte yields 0 to 255, and any value at or above the seven known types is
        // rejected, e.g. 7.
        if (type >= MessageType.values().length) {
            throw new IOException("Unknown message type: " + type);
        }
        ProtocolMessage message;
        switch (MessageType.values()[type]) {
            case HANDSHAKE:
                message = new HandshakeMessage(in.readInt(), readUuid(in), readBytes(in), readBytes(in), in.readLong());
                break;
            case AUTH_CHALLENGE:
                message = new AuthChallengeMessage(readBytes(in));
                break;
            case AUTH_RESPONSE:
                message = new AuthResponseMessage(readBytes(in), readBytes(in), readUuid(in), in.readUTF());
                break;
            case ERROR:
                message = new ErrorMessage(in.readInt(), in.readUTF());
                break;
            case STREAM_DATA:
                message = new StreamDataMessage(in.readInt(), in.readLong(), readBytes(in), readBytes(in));
                break;
            case STREAM_ACK:
                message = new StreamAckMessage(in.readInt(), in.readLong());
                break;
            // STREAM_CLOSE is the only type left once the other cases are taken.
            default:
                message = new StreamCloseMessage(in.readInt(), in.readUTF());
                break;
        }
        // A ByteArrayInputStream reports exactly the bytes left, so any leftover means the frame
        // does not match the type's layout.
        if (in.available() > 0) {
            throw new IOException("Trailing bytes after " + message.getType());
        }
        return message;
    }

    /**
     * A null array throws NullPointerException here, so subclasses must not hold null byte fields.
     */
    protected static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    protected static void writeUuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Bounding the length by the bytes left stops a forged length from allocating a huge
        // array, e.g. a length of 1000 with 10 bytes left throws before allocation.
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid field length: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
