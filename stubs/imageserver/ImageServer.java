/*
 * Stand-in for the ad image server, which can't be reached here. Once installed, it answers https
 * requests for the server's host from the files under one folder, the system property
 * imageserver.root (stubs/imageserver by default); a missing file or another host fails with an
 * IOException.
 */
package imageserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ImageServer extends URLStreamHandler {

    public static final String HOST = "img.adserver.example";
    public static final String ROOT_PROPERTY = "imageserver.root";

    /**
     * Answers https through this server from now on. A JVM takes one factory, so a later call
     * keeps the first.
     */
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ImageServer() : null);
        } catch (Error alreadyInstalled) {
            // the folder is read on each request, so the first factory serves as well
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equals(url.getHost())) {
            throw new IOException("not served here: " + url);
        }
        final File file = new File(System.getProperty(ROOT_PROPERTY, "stubs/imageserver"), url.getPath());
        return new URLConnection(url) {
            @Override
            public void connect() {
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(file);
            }
        };
    }
}
