package org.wso2.ws.dataservice.ide.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This is used to load classes in new jar files added at run time.
 */
public class JarLoader {

    InnerJarClassLoader innerLoader;

    /**
     * Constructor.
     */
    public JarLoader() {
        // The system class loader is no URLClassLoader since Java 9, so its URLs are not copied:
        // the inner loader starts with no URLs, and its parent, the system loader, supplies the
        // system class path's classes first.
        innerLoader = new InnerJarClassLoader(new URL[0]);
    }

    /**
     * Add new jar files.
     * @param jarName jar file path.
     */
    public void addJar (String jarName) {
        File file = new File(jarName);
        try {
            innerLoader.addURL(file.toURL());

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Load the class.
     *
     * @param className fully qualified class name.
     * @return the loaded class.
     * @throws ClassNotFoundException if the class cannot be found.
     */
    public Class forName (String className) throws ClassNotFoundException {
        // Delegation is parent first, so a class also on the system class path loads from there,
        // not from an added jar.
        return innerLoader.loadClass(className);
    }

    class InnerJarClassLoader extends URLClassLoader {

        public InnerJarClassLoader(URL[] urls) {
            super( urls );
        }

        /**
         * Made public so addJar can append URLs. They are searched after the existing ones.
         */
        @Override
        public void addURL( URL url ) {
            super.addURL( url );
        }

    }

}
