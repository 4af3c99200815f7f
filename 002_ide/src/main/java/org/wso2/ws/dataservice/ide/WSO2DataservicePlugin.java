package org.wso2.ws.dataservice.ide;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;

/**
 * The plug-in's activator.
 */
public class WSO2DataservicePlugin extends AbstractUIPlugin {

    /**
     * The shared instance, set when the activator is created.
     */
    private static WSO2DataservicePlugin plugin;

    public WSO2DataservicePlugin() {
        plugin = this;
    }

    public static WSO2DataservicePlugin getDefault() {
        return plugin;
    }

    /**
     * The context of the current wizard run, the same as PersistentDSContext.getInstance(); a
     * fresh one after the last was removed from memory.
     */
    public PersistentDSContext getPersistentDSContext() {
        return PersistentDSContext.getInstance();
    }
}
