package org.wso2.ws.dataservice.ide.model;

import org.eclipse.core.runtime.IPath;

/**
 * Exel DS model
 */
public class ExelDSModel extends DSModel {

    /** Full path for Excel file. */
    private IPath exelFileLocation;

    /**
     * Retrieve "ExelFileLocation" property value.
     */
    public IPath getExelFileLocation() {
        return exelFileLocation;
    }

    /**
     * Set "ExelFileLocation" property value.
     */
    public void setExelFileLocation(IPath exelFileLocation) {
        // The path is stored as given, and null is accepted and returned unchanged by the getter.
        this.exelFileLocation = exelFileLocation;
    }

}
