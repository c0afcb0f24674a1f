// A stand-in for the browser's Java plug-in that hosted the applet, not a browser: it reads the
// page's first <applet> tag and its <param> pairs, hands them to the applet through an
// AppletStub, runs init() and start(), shows the applet, and on closing the window runs stop()
// and destroy().
//
//     java -cp target/classes:target/test-classes AppletHost PAGE [Name=value ...]
//
// Each Name=value replaces or adds one of the page's parameters.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub {
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, String> params;
    private final URL documentBase;
    private final URL codeBase;
    private boolean active = false;

    private AppletHost(Map<String, String> params, URL documentBase, URL codeBase) {
        this.params = params;
        this.documentBase = documentBase;
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Loads the page's applet as a plug-in does and returns it once it is shown.
     */
    public static Applet start(String page, String... overrides) throws Exception {
        Matcher tag = APPLET.matcher(Files.readString(new File(page).toPath()));
        if (!tag.find()) {
            throw new IllegalArgumentException("No <applet> tag in " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));

        Map<String, String> params = new HashMap<>();
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> pair = attributes(param.group(1));
            params.put(pair.get("name"), pair.get("value"));
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            params.put(override.substring(0, eq), override.substring(eq + 1));
        }

        URL documentBase = new File(page).getAbsoluteFile().toURI().toURL();
        String codebase = attributes.getOrDefault("codebase", ".");
        URL codeBase = new URL(documentBase, codebase.endsWith("/") ? codebase : codebase + "/");
        AppletHost host = new AppletHost(params, documentBase, codeBase);

        Applet applet = (Applet) Class.forName(attributes.get("code")).getDeclaredConstructor().newInstance();
        applet.setStub(host);

        // Hidden at the tag's size inside a displayable frame: init() reads getSize() and needs
        // createImage(), which answers null before the frame has its peer.
        Dimension size = new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
        applet.setVisible(false);
        applet.setSize(size);
        applet.setPreferredSize(size);
        Frame frame = new Frame(attributes.get("code"));
        frame.add(applet);
        frame.pack();

        applet.init();
        applet.start();
        // isActive() stays false during start() here. The plug-in, as Applet documents, marks the
        // applet active just before start() is called.
        host.active = true;

        applet.setVisible(true);
        frame.pack();
        frame.setVisible(true);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.active = false;
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        return applet;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
        }
        return attributes;
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        // This gives null, unlike the plug-in, which hands the applet an AppletContext.
        return null;
    }

    public void appletResize(int width, int height) {
        // The page fixes the applet's size.
    }
}
