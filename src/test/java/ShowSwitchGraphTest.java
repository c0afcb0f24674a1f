import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the applet as the program joins it: AppletHost on the shipped page (8 mega, 2 giga and 2
 * trunk ports, 500x300), polling SwitchStandIn on port 4001.
 */
class ShowSwitchGraphTest {
    static final String PAGE = "src/main/html/ShowSwitchGraph.html";

    // The plot's corners and height on the page's 500x300 applet.
    static final int START_X = 70;
    static final int STOP_X = 500;
    static final int STOP_Y = 280;
    static final int PLOT_HEIGHT = 245;

    /**
     * Tells whether a spot of the plot area is still undrawn.
     */
    static final int BACKGROUND = new Color(204, 230, 230).getRGB();
    /**
     * Entry b is the colour of bar b and of series data(b+1); entry 0 is also the line chart's
     * colour.
     */
    static final int[] COLORS = {new Color(40, 148, 255).getRGB(), Color.red.getRGB(), new Color(255, 153, 0).getRGB()};

    @TempDir
    Path dir;

    ServerSocket server;
    ShowSwitchGraph applet;

    @AfterEach
    void close() throws Exception {
        closeApplet();
        if (server != null) {
            server.close();
        }
    }

    /**
     * The host puts the applet in a Frame, so disposing the parent closes its window; nulling the
     * field lets a later close skip this.
     */
    void closeApplet() {
        if (applet != null) {
            ((Frame) applet.getParent()).dispose();
            applet.stop();
            applet.destroy();
            applet = null;
        }
    }

    /**
     * Port file lines in PortName order, with the given groups. Counter c of the port on line n
     * (1-based) is n*10+c, so every counter differs; the ports named in inactive are inactive.
     */
    static List<String> ports(String[] groups, int... inactive) {
        List<String> lines = new ArrayList<>();
        for (int n = 1; n <= groups.length; n++) {
            final int port = n;
            StringBuilder line = new StringBuilder(groups[n - 1] + (Arrays.stream(inactive).anyMatch(i -> i == port) ? " 0" : " 1"));
            for (int c = 0; c < 9; c++) {
                line.append(' ').append(n * 10 + c);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static final String[] MEGA_FIRST = {"mega", "mega", "mega", "mega", "mega", "mega", "mega", "mega", "giga", "giga", "trunk", "trunk"};
    static final String[] GIGA_FIRST = {"giga", "giga", "mega", "mega", "mega", "mega", "mega", "mega", "mega", "mega", "trunk", "trunk"};

    /**
     * Writes the port file and starts SwitchStandIn on it, unless it runs already: it reads the
     * file afresh for every request.
     */
    void serve(List<String> lines) throws Exception {
        Path file = dir.resolve("ports.txt");
        // Overwrites any earlier file, so a second call swaps the data under a running server.
        Files.write(file, lines);
        if (server == null) {
            // Bound on the test thread, so the port is already listening, or the test fails,
            // before the applet starts. A second bind in the same test is skipped because it would
            // fail.
            ServerSocket socket = new ServerSocket(SwitchStandIn.PORT);
            new Thread(() -> SwitchStandIn.serve(socket, file)).start();
            server = socket;
        }
    }

    void start(String... parameters) throws Exception {
        applet = (ShowSwitchGraph) AppletHost.start(PAGE, parameters);
    }

    Object field(String name) {
        try {
            Field field = ShowSwitchGraph.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(applet);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int[][] data(int n) {
        return (int[][]) field("data" + n);
    }

    int stopIndex() {
        return (Integer) field("StopIndex");
    }

    boolean error() {
        return (Boolean) field("ErrorFlags");
    }

    int pixel(int x, int y) {
        return ((BufferedImage) applet.offscreenImage).getRGB(x, y);
    }

    /**
     * Maps a counter value to the y pixel of its top. For example, height(50, 43) = 280 - (int)
     * (4.9 * 43) = 280 - 210 = 70.
     */
    static int height(int scale, int value) {
        return STOP_Y - (int) ((double) PLOT_HEIGHT / (double) scale * value);
    }

    /**
     * Polls every 20 ms and fails with the message after 10 seconds.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Whether the bar chart shows, in slot i, the three PacketCategory 0 bars of ports[i] (line
     * numbers), each topped at its counter's height on the scale.
     */
    boolean bars(int scale, int... ports) {
        // With six ports, slot = 430 / 6 = 71 and width = (71 - 20) / 3 = 17. Bar 0 of slot 0 is
        // then sampled at x = 70 + 5 + 8 = 83, its middle column.
        int slot = (STOP_X - START_X) / ports.length;
        int width = (slot - 5 * 4) / 3;
        for (int i = 0; i < ports.length; i++) {
            for (int b = 0; b < 3; b++) {
                int x = START_X + i * slot + (b + 1) * 5 + b * width + width / 2;
                // Counter c of line n is n*10+c, so tx plus rx unicast is 20n+3, multicast 20n+5
                // and broadcast 20n+7. The bar's top pixel must carry its colour and the pixel
                // above must not, so the bar ends exactly there.
                int top = height(scale, 20 * ports[i] + 3 + 2 * b);
                if (pixel(x, top) != COLORS[b] || pixel(x, top - 1) == COLORS[b]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void lineChartDrawsThePortsTxPlusRxSamples() throws Exception {
        serve(ports(MEGA_FIRST));
        start("Port=2");

        await("three samples", () -> stopIndex() >= 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(20 + 23, data(1)[0][i]);
            assertEquals(21 + 24, data(2)[0][i]);
            assertEquals(22 + 25, data(3)[0][i]);
        }
        // Peak 47: the scale is 50.
        await("the blue line at port 2's height", () -> pixel(START_X, height(50, 43)) == COLORS[0] && pixel(START_X + 5, height(50, 43)) == COLORS[0]);
    }

    @Test
    void lineBeginsAtTheWindowsFirstSample() throws Exception {
        serve(ports(MEGA_FIRST));
        start("Port=1");

        await("two samples", () -> stopIndex() >= 2);
        // History 5, 23, 23 ...: the scale stays 30 (peak 27).
        data(1)[0][0] = 5;
        applet.repaint();
        await("the line at x = StartX at the first sample's height", () -> pixel(START_X, height(30, 5)) == COLORS[0]);
    }

    @Test
    void packetCategoriesTakeTheirTripleInReplyOrder() throws Exception {
        serve(ports(MEGA_FIRST));
        for (int category = 1; category <= 3; category++) {
            start("Port=1", "PacketCategory=" + category);
            await("a sample", () -> stopIndex() >= 1);
            int first = 10 + 3 * (category - 1);
            assertEquals(first, data(1)[0][0], "category " + category);
            assertEquals(first + 1, data(2)[0][0], "category " + category);
            assertEquals(first + 2, data(3)[0][0], "category " + category);
            // The next pass loads a fresh applet against the same running server.
            closeApplet();
        }
    }

    @Test
    void megaBarsShowTheActivePortsInTheirSlots() throws Exception {
        serve(ports(MEGA_FIRST, 3, 6));
        start("Style=1", "Port=14");

        await("a sample", () -> stopIndex() >= 1);
        for (int i = 0; i < 8; i++) {
            assertEquals(20 * (i + 1) + 3, data(1)[i][0]);
            assertEquals(20 * (i + 1) + 5, data(2)[i][0]);
            assertEquals(20 * (i + 1) + 7, data(3)[i][0]);
        }
        // Peak 167 (port 8): the scale is 170.
        await("bars of ports 1, 2, 4, 5, 7, 8", () -> bars(170, 1, 2, 4, 5, 7, 8));
    }

    @Test
    void groupBarsTakeTheirPortsRows() throws Exception {
        serve(ports(MEGA_FIRST, 9, 11));
        start("Style=1", "Port=15");
        await("the giga bars of port 10 (scale 210)", () -> bars(210, 10));
        closeApplet();

        start("Style=1", "Port=16");
        // The trunk lines are 11 and 12 with 11 inactive. The peak of 247 gives scale 250.
        await("the trunk bars of port 12 (scale 250)", () -> bars(250, 12));
        closeApplet();

        serve(ports(GIGA_FIRST, 3, 7));
        start("Style=1", "Port=14", "FirstPortIsGiga=1");
        await("the mega bars of lines 4-6 and 8-10 (scale 210)", () -> bars(210, 4, 5, 6, 8, 9, 10));
    }

    @Test
    void connectingIsShownUntilTheSwitchAnswers() throws Exception {
        // No server is listening yet, so the applet cannot connect and must show the red message
        // while the plot stays background.
        start("Port=1");
        await("the red message on the background", () -> {
            boolean red = false;
            for (int x = 150; x < 350; x++) {
                for (int y = 100; y < 160; y++) {
                    red |= pixel(x, y) == Color.red.getRGB();
                }
            }
            return red && pixel(285, 200) == BACKGROUND;
        });

        serve(ports(MEGA_FIRST));
        await("port 1's samples", () -> !error() && data(1)[0][0] == 23 && data(2)[0][0] == 25 && data(3)[0][0] == 27);
        await("the plot", () -> pixel(285, 200) != BACKGROUND);
    }

    @Test
    void unknownPortLeavesTheDataAndShowsNoError() throws Exception {
        serve(ports(MEGA_FIRST));
        start("Port=0");

        await("several polls", () -> stopIndex() >= 3);
        for (int i = 0; i < 3; i++) {
            // Each sum is zero, so none of the three series took a value.
            assertEquals(0, data(1)[0][i] + data(2)[0][i] + data(3)[0][i]);
        }
        assertFalse(error());
    }

    @Test
    void stopEndsThePollingThreadAndStartPollsAgain() throws Exception {
        serve(ports(MEGA_FIRST));
        start("Port=1");
        await("a sample", () -> stopIndex() >= 1);

        // The thread reference is taken before stop(), and join waits up to 7 seconds for it to
        // end.
        Thread graph = applet.theGraph;
        applet.stop();
        graph.join(7000);
        assertFalse(graph.isAlive());

        applet.start();
        // The value 23 shows the restarted thread fetched real data again.
        await("a sample after the new start", () -> stopIndex() >= 1 && data(1)[0][0] == 23);
    }
}
