// A stand-in for the switch that the applet is loaded from, not the device: it answers the
// applet's counter requests on TCP port 4001 from a port file, one connection after another.
//
//     java -cp target/test-classes SwitchStandIn stubs/ports.txt
//
// The port file holds one line a port, in PortName order: its group (mega, giga or trunk), 1 or 0
// for active, then its nine counters (tx unicast, multicast, broadcast, rx unicast, multicast,
// broadcast, tx errors, rx errors, a third error count). Lines that start with # are comments.
// It is read afresh for every request.
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SwitchStandIn {
    static final int PORT = 4001;

    private static final String[] GROUPS = {"mega", "giga", "trunk"};

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(PORT), Paths.get(args[0]));
    }

    /**
     * Answers requests until the server socket is closed.
     */
    static void serve(ServerSocket server, Path file) {
        while (!server.isClosed()) {
            try (Socket sock = server.accept()) {
                byte[] request = new byte[8];
                new DataInputStream(sock.getInputStream()).readFully(request);
                // Two writes a moment apart, so that the reply reaches the applet in two parts, as
                // a long reply of a switch does.
                byte[] reply = reply(request, Files.readAllLines(file));
                sock.getOutputStream().write(reply, 0, reply.length / 2);
                Thread.sleep(50);
                sock.getOutputStream().write(reply, reply.length / 2, reply.length - reply.length / 2);
            }
            catch (IOException | InterruptedException e) {
                if (!server.isClosed()) {
                    System.out.println("Error : " + e.toString());
                }
            }
        }
    }

    /**
     * Ids 1..P ask for one port; P+2, P+3 and P+4 for the mega, giga and trunk ports. Any other
     * id is answered with status 1 and no body.
     */
    static byte[] reply(byte[] request, List<String> lines) {
        List<String[]> ports = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank() && !line.startsWith("#")) {
                ports.add(line.trim().split("\\s+"));
            }
        }
        int all = ports.size();
        int id = ByteBuffer.wrap(request).getInt(4);
        int group = id - all - 2;
        if (id < 1 || (id > all && (group < 0 || group >= GROUPS.length))) {
            return new byte[] {request[0], 1, 0, 0};
        }

        List<String[]> asked = new ArrayList<>();
        int mask = 0;
        for (int i = 0; i < all; i++) {
            String[] port = ports.get(i);
            if (port[1].equals("1")) {
                mask |= 1 << i;
            }
            if (id == i + 1 || (group >= 0 && port[0].equals(GROUPS[group]))) {
                asked.add(port);
            }
        }

        int length = asked.size() * 9 * 4 + 4;
        ByteBuffer reply = ByteBuffer.allocate(4 + length);
        reply.put(request[0]).put((byte) 0).putShort((short) length);
        for (String[] port : asked) {
            for (int c = 0; c < 9; c++) {
                reply.putInt(Integer.parseUnsignedInt(port[2 + c]));
            }
        }
        reply.putInt(mask);
        return reply.array();
    }
}
