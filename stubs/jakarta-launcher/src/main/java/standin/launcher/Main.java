/* Stand-in host launcher (stubs/): starts the plug-in on the classpath in the host stand-in (jakarta: Jersey 3 on the JDK's HTTP server). */
package standin.launcher;

import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    /** Arguments: port, seed file. */
    public static void main(String[] args) throws Exception {
        JakartaServer server = JakartaServer.start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving " + server.getHost().getDescriptor().getPluginKey() + " on " + server.getHost().getBaseUrl());
    }
}
