/*
 * Opens a classpath resource as a stream, returning null when it cannot be found. Caching is
 * turned off on the URL connection so each call opens a fresh connection. @SneakyThrows lets I/O
 * exceptions pass through without being declared.
 */
package app.resource;

import kotlin.jvm.internal.Intrinsics;

import lombok.SneakyThrows;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ResourceLoader {
    @SneakyThrows
    public final InputStream openResource(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        ClassLoader loader = ResourceLoader.class.getClassLoader();
        if (loader == null) {
            // With no class loader available, the system class loader is asked for the stream
            // directly.
            return ClassLoader.getSystemResourceAsStream(path);
        }
        URL url = loader.getResource(path);
        if (url == null) {
            return null;
        }
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
