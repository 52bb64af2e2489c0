package torrinex.optima.com.optima;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's side of the barrier's Bluetooth LE exchange. Messages are UTF-8 JSON lines ending in
 * '\n', in both directions; the barrier's replies may arrive split over several notifications.
 * The app proves the user by answering the barrier's nonce with the hex SHA-256 of nonce + password.
 */
public class BleProtocol {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String phoneNumber;
    private final String password;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private String nonce = "";
    private boolean registered;

    public BleProtocol(String phoneNumber, String password) {
        this.phoneNumber = phoneNumber;
        this.password = password;
    }

    /**
     * True while one open or close command is still to be sent after the next STATUS reply.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean getRegistered() {
        return registered;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * type is Register, RegisterAnswer, Get, SetOpen or SetClose.
     */
    public byte[] buildMessage(String type) throws NoSuchAlgorithmException {
        Map<String, String> message = new LinkedHashMap<>();
        switch (type) {
            case "Register":
                message.put("message", "REGISTER");
                message.put("id", phoneNumber);
                break;
            case "RegisterAnswer":
                message.put("message", "REGISTER");
                message.put("id", phoneNumber);
                message.put("answer", sha256Hex(nonce + password));
                break;
            case "Get":
                message.put("message", "GET");
                break;
            case "SetOpen":
                message.put("message", "SET");
                message.put("status", "open");
                break;
            case "SetClose":
                message.put("message", "SET");
                message.put("status", "close");
                break;
            default:
                throw new IllegalArgumentException("Unknown message " + type);
        }
        return (new Gson().toJson(message) + "\n").getBytes(UTF_8);
    }

    /**
     * Adds one notification's bytes; true once a whole message has arrived.
     */
    public boolean receiveChunk(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        for (byte b : received.toByteArray()) {
            if (b == '\n') return true;
        }
        return false;
    }

    /**
     * Takes the first whole message, without its '\n'; "" for an empty one.
     */
    public String parseMessage() {
        byte[] bytes = received.toByteArray();
        int end = 0;
        while (end < bytes.length && bytes[end] != '\n') end++;
        String message = new String(bytes, 0, end, UTF_8).trim();
        received.reset();
        if (end + 1 < bytes.length) received.write(bytes, end + 1, bytes.length - end - 1);
        return message;
    }

    private static String sha256Hex(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
