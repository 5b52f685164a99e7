/*
 * Stand-in for an XBee ZigBee coordinator radio and the SIB nodes around it; not a rebuild of
 * either. It starts socat to make a pseudo-terminal linked at the port path, so that a connector
 * opens it there, and speaks XBee API frames (API mode 2, escaped) on socat's other side.
 * - AT commands: NT gives a short node-discovery time, ND one node-discovery reply per node,
 *   AP gives 2, HV a series 2 radio, any other an empty OK.
 * - A transmit request to a node it has is acknowledged as delivered; to any other address its
 *   status is "address not found", as when nothing is in reach.
 * - Each node answers "sib?" with its name, sent as a message of one part. Any other payload is
 *   a part as ZigBeeServer.send splits a message; once all parts are there the node sends the
 *   whole message back, split the same way, and one line is printed for it.
 *
 * Usage: java -cp "target/classes:target/lib/*" radio.XBeeRadioStandIn PORT NAME=ADDRESS...
 * (ADDRESS: the node's 64-bit address in 16 hex digits)
 */
package radio;

import com.rapplogic.xbee.api.XBeePacket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XBeeRadioStandIn implements Runnable {

    private static final int PAYLOAD_LENGTH = 240;
    /** Node-discovery time in units of 100 ms. */
    private static final int NODE_DISCOVERY_TIME = 15;

    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    /** Node name by its 64-bit address in hex. */
    private final Map<String, String> nodes = new LinkedHashMap<String, String>();
    /** Parts received per node address and message id, by part number; -1 holds the part count. */
    private final Map<String, Map<Integer, int[]>> parts = new HashMap<String, Map<Integer, int[]>>();
    private int nodeMessageId = 0;

    /** Starts socat and waits until the port path exists; each node is "name=address". */
    public XBeeRadioStandIn(String portPath, String... nodeList) throws IOException, InterruptedException {
        for (String node : nodeList) {
            String[] nameAddress = node.split("=");
            nodes.put(nameAddress[1].toLowerCase(), nameAddress[0]);
        }
        socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + portPath, "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = socat.getInputStream();
        out = socat.getOutputStream();
        for (int i = 0; i < 100 && !Files.exists(Paths.get(portPath)); i++) {
            Thread.sleep(50);
        }
        if (!Files.exists(Paths.get(portPath))) {
            close();
            throw new IOException("socat made no pseudo-terminal at " + portPath);
        }
    }

    public static void main(String[] args) throws Exception {
        XBeeRadioStandIn radio = new XBeeRadioStandIn(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Radio ready at " + args[0] + " with " + (args.length - 1) + " SIB nodes");
        radio.run();
    }

    /** Answers frames until socat ends. */
    public void run() {
        try {
            while (true) {
                int[] frame = readFrame();
                // The radio takes a few milliseconds of air time to answer.
                Thread.sleep(5);
                if (frame[0] == 0x08) {
                    answerAtCommand(frame);
                } else if (frame[0] == 0x10) {
                    transmit(frame);
                }
            }
        } catch (EOFException e) {
            // socat has ended
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        socat.destroy();
    }

    private void answerAtCommand(int[] frame) throws IOException {
        String command = "" + (char) frame[2] + (char) frame[3];
        if (command.equals("ND")) {
            for (String address : nodes.keySet()) {
                int[] value = concat(new int[] {0xFF, 0xFE}, addressInts(address), chars(nodes.get(address)),
                        new int[] {0, 0xFF, 0xFE, 1, 0, 0xC1, 0x05, 0x10, 0x1E});
                atResponse(frame, value);
            }
            return;
        }
        int[] value = new int[0];
        if (command.equals("NT")) {
            value = new int[] {0, NODE_DISCOVERY_TIME};
        } else if (command.equals("AP")) {
            value = new int[] {2};
        } else if (command.equals("HV")) {
            value = new int[] {0x19, 0x41};
        }
        atResponse(frame, value);
    }

    private void atResponse(int[] command, int[] value) throws IOException {
        send(concat(new int[] {0x88, command[1], command[2], command[3], 0}, value));
    }

    private void transmit(int[] frame) throws IOException {
        String address = "";
        for (int i = 2; i < 10; i++) {
            address += String.format("%02x", frame[i]);
        }
        String name = nodes.get(address);
        if (frame[1] != 0) {
            // Transmit status: 16-bit address, retries, delivery status SUCCESS or ADDRESS_NOT_FOUND,
            // discovery status
            send(new int[] {0x8B, frame[1], 0xFF, 0xFE, 0, name == null ? 0x24 : 0, 0});
        }
        if (name == null) {
            return;
        }
        int[] data = Arrays.copyOfRange(frame, 14, frame.length);
        if (Arrays.equals(data, chars("sib?"))) {
            sendMessageFromNode(address, chars(name));
            return;
        }
        String messageKey = address + " " + data[0];
        Map<Integer, int[]> message = parts.computeIfAbsent(messageKey, k -> new HashMap<Integer, int[]>());
        if (data[1] == 0) {
            message.put(-1, new int[] {data[2]});
        }
        message.put(data[1], Arrays.copyOfRange(data, data[1] == 0 ? 3 : 2, data.length));
        if (!message.containsKey(-1) || message.size() - 1 < message.get(-1)[0]) {
            return;
        }
        int numParts = message.remove(-1)[0];
        int[] whole = new int[0];
        for (int i = 0; i < numParts; i++) {
            whole = concat(whole, message.get(i));
        }
        parts.remove(messageKey);
        System.out.println("node " + name + ": message " + data[0] + ", " + whole.length + " bytes, "
                + numParts + " parts");
        sendMessageFromNode(address, whole);
    }

    /** A whole message from the node, split as ZigBeeServer.send splits it. */
    private void sendMessageFromNode(String address, int[] whole) throws IOException {
        int id = ++nodeMessageId % 256;
        int backParts = (whole.length + PAYLOAD_LENGTH - 1) / PAYLOAD_LENGTH;
        for (int i = 0; i < backParts; i++) {
            int[] header = i == 0 ? new int[] {id, 0, backParts} : new int[] {id, i};
            int[] piece = Arrays.copyOfRange(whole, i * PAYLOAD_LENGTH, Math.min(whole.length, (i + 1) * PAYLOAD_LENGTH));
            sendFromNode(address, concat(header, piece));
        }
    }

    /** A receive packet from the node: 64-bit address, 16-bit address, options, data. */
    private void sendFromNode(String address, int[] data) throws IOException {
        send(concat(new int[] {0x90}, addressInts(address), new int[] {0xFF, 0xFE, 0x01}, data));
    }

    private void send(int[] frameData) throws IOException {
        for (int b : new XBeePacket(frameData).getByteArray()) {
            out.write(b);
        }
        out.flush();
    }

    /** Reads one frame: start byte, length, frame data, checksum, with escaped bytes restored. */
    private int[] readFrame() throws IOException {
        while (true) {
            int start;
            while ((start = in.read()) != 0x7E) {
                if (start < 0) {
                    throw new EOFException();
                }
            }
            int[] frame = new int[(readByte() << 8) | readByte()];
            int sum = 0;
            for (int i = 0; i < frame.length; i++) {
                frame[i] = readByte();
                sum += frame[i];
            }
            if (((sum + readByte()) & 0xFF) == 0xFF && frame.length > 0) {
                return frame;
            }
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b == 0x7D) {
            b = in.read() ^ 0x20;
        }
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static int[] addressInts(String hex) {
        int[] address = new int[8];
        for (int i = 0; i < 8; i++) {
            address[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return address;
    }

    private static int[] chars(String text) {
        return text.chars().toArray();
    }

    private static int[] concat(int[]... arrays) {
        int[] all = new int[0];
        for (int[] array : arrays) {
            int length = all.length;
            all = Arrays.copyOf(all, length + array.length);
            System.arraycopy(array, 0, all, length, array.length);
        }
        return all;
    }
}
