/*
 * Shares two fonts through a lazily created single instance. The first getInstance call builds a
 * FontRegistry for the given display and registers bold 10-point Arial and normal 10-point Courier
 * New under fixed keys. The getters fetch the fonts from that registry by key.
 */
package org.wso2.ws.dataservice.ide.util;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Font utility.
 */
public class FontUtil {

    /**
     * The instance and the registry are static, so every caller shares the registry made for the
     * first display passed in.
     */
    private static FontUtil instance = null;
    private static FontRegistry fontRegistry;
    private static String arialBoldString = "arial-bold-text";
    private static String courierString = "monospace-normal-text";

    protected FontUtil() {

    }

    /**
     * Get an instance of FontUtil.
     */
    public static FontUtil getInstance(Display display) {
        // On later calls the display argument is ignored and the existing instance is returned.
        if (instance == null) {
            instance = new FontUtil();
            fontRegistry = new FontRegistry(display);
            fontRegistry.put(arialBoldString, new FontData[]{new FontData("Arial", 10, SWT.BOLD)});
            fontRegistry.put(courierString, new FontData[]{new FontData("Courier New", 10, SWT.NORMAL)});
        }
        return instance;
    }

    /**
     * Get Arial bold font.
     * @return font.
     */
    public Font getArialBoldFont() {
        // FontRegistry creates the font on first request and returns the same Font afterwards, so
        // callers must not dispose it.
        return fontRegistry.get(arialBoldString);
    }


    /**
     * Get courier font.
     * @return font.
     */
    public Font getCourierFont() {
        return fontRegistry.get(courierString);
    }

}
