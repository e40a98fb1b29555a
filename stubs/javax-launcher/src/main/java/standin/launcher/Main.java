/* Stand-in host launcher (stubs/): starts the plug-in on the classpath in the host stand-in (javax: Jetty 9.4, Jersey 2). */
package standin.launcher;

import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    /** Arguments: port, seed file. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        JavaxServer server = JavaxServer.start(port, Path.of(args[1]));
        System.out.println("Serving " + server.getHost().getDescriptor().getPluginKey() + " on " + server.getHost().getBaseUrl());
        server.join();
    }
}
