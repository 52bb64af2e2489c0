/*
 * Checks the Bluetooth message builder and the line splitter without a device: the exact JSON of
 * each request, the SHA-256 answer to a nonce, and how split or empty lines are put back together.
 */
package torrinex.optima.com.optima;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BleProtocolTest {

    /**
     * Every built message must end in a newline; Gson then parses it, and JsonObject.toString
     * gives compact text for an exact comparison.
     */
    private static JsonObject json(byte[] line) {
        String text = new String(line, StandardCharsets.UTF_8);
        assertTrue(text.endsWith("\n"));
        return new Gson().fromJson(text, JsonObject.class);
    }

    @Test
    public void messagesAnswerTheNonceWithSha256OfNonceAndPassword() throws Exception {
        BleProtocol protocol = new BleProtocol("905320000002", "c");
        assertEquals("{\"message\":\"REGISTER\",\"id\":\"905320000002\"}", json(protocol.buildMessage("Register")).toString());
        // Nonce "ab" with password "c" makes the hashed text "abc".
        protocol.setNonce("ab");
        JsonObject answer = json(protocol.buildMessage("RegisterAnswer"));
        // SHA-256 of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", answer.get("answer").getAsString());
        assertEquals("905320000002", answer.get("id").getAsString());
        assertEquals("{\"message\":\"GET\"}", json(protocol.buildMessage("Get")).toString());
        assertEquals("open", json(protocol.buildMessage("SetOpen")).get("status").getAsString());
        assertEquals("close", json(protocol.buildMessage("SetClose")).get("status").getAsString());
    }

    @Test
    public void chunksAreJoinedIntoWholeMessages() {
        BleProtocol protocol = new BleProtocol("1", "p");
        assertFalse(protocol.receiveChunk("{\"message\":\"STA".getBytes(StandardCharsets.UTF_8)));
        // The second chunk completes the first line and already starts the next, so receiveChunk
        // is true even though a partial message stays buffered.
        assertTrue(protocol.receiveChunk("TUS\"}\n{\"mess".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"message\":\"STATUS\"}", protocol.parseMessage());
        // The start of the next message stays until its end arrives.
        assertTrue(protocol.receiveChunk("age\":\"GET\"}\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"message\":\"GET\"}", protocol.parseMessage());
    }

    @Test
    public void anEmptyMessageParsesAsEmpty() {
        BleProtocol protocol = new BleProtocol("1", "p");
        // A bare newline counts as a whole message and parses to the empty string, the form a
        // refused registration takes.
        assertTrue(protocol.receiveChunk("\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", protocol.parseMessage());
    }
}
