package org.wso2.ws.dataservice.ide.context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

/**
 * The state of one wizard run: the data service being built or edited, and where it goes. One
 * instance is shared by the wizard, its pages and dialogs until removeContextFromMemory; the next
 * getInstance then starts a fresh one.
 */
public class PersistentDSContext {

    public static final int DS_OPERATION_CREATE = 0;

    public static final int DS_OPERATION_EDIT = 1;

    public static final int DS_OPERATION_DEPLOY = 2;

    private static PersistentDSContext instance;

    /**
     * The .dbs text; "" until one is built or loaded.
     */
    private String dsConfig = "";

    private String serviceName = "";

    /**
     * WSO2DataSource objects, one per id, in the order they were added.
     */
    private List dataSources = new ArrayList();

    /**
     * Rows of 12 slots, as in WSO2DataserviceWizardStepTwo.SQLQUERY_*.
     */
    private List queryData = new ArrayList();

    /**
     * Rows of [operation name, query id, HashMap of with-param name to query-param].
     */
    private List operationData = new ArrayList();

    private int dataServiceOperation = DS_OPERATION_CREATE;

    private boolean showOnlyDeployLocations = false;

    private String dataServicePathForEditing = "";

    private boolean overwriteDataServiceEditing = false;

    private boolean dataServiceFileLoaded = false;

    private boolean resetData = false;

    private boolean remoteServerUsage = false;

    private String carbonHome = "";

    private String wsasServerUrl = "";

    private String serverUserName;

    private String serverPassword;

    private boolean tryIt = false;

    private boolean deployInWorkspaceProject = false;

    /**
     * Workspace-relative: the project, then the folders in it.
     */
    private IPath deployWorkSpaceLocation;

    /**
     * The run starts with the saved credentials, or with the built-in default admin/admin when
     * none were saved.
     */
    private PersistentDSContext() {
        PersistantDataServiceContext saved = PersistantDataServiceContext.getInstance();
        if (saved.getRemoteServerUserName().equals("")) {
            serverUserName = "admin";
            serverPassword = "admin";
        } else {
            serverUserName = saved.getRemoteServerUserName();
            serverPassword = saved.getRemoteServerPassword();
        }
    }

    public static synchronized PersistentDSContext getInstance() {
        if (instance == null) {
            instance = new PersistentDSContext();
        }
        return instance;
    }

    /**
     * Drops this run's context, so the next getInstance starts a fresh one.
     */
    public void removeContextFromMemory() {
        synchronized (PersistentDSContext.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Clears the data service (text, name, data sources, queries and operations) so that a new
     * choice on step zero starts clean, and raises the reset flag so the pages refresh. The file
     * counts as not loaded again.
     */
    public void resetData() {
        dsConfig = "";
        serviceName = "";
        dataSources.clear();
        queryData.clear();
        operationData.clear();
        dataServiceFileLoaded = false;
        resetData = true;
    }

    public boolean isResetData() {
        return resetData;
    }

    public void setResetDataComplete() {
        resetData = false;
    }

    /**
     * Loads the file chosen for editing or deploying. There is nothing to load in create mode or
     * before a file is chosen: that returns true and leaves the file not loaded, so a later call
     * loads it. False means the file is no valid data service.
     */
    public boolean loadDataServiceFileToContext() {
        if (isCreatingDataService() || dataServicePathForEditing.equals("")) {
            return true;
        }
        dataServiceFileLoaded = true;
        return DataServiceXMLUtil.processDataServicesFile(dataServicePathForEditing, this);
    }

    public boolean isDataServiceFileLoaded() {
        return dataServiceFileLoaded;
    }

    public String getDSConfig() {
        return dsConfig;
    }

    public void setDSConfig(String dsConfig) {
        this.dsConfig = dsConfig;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List getQueryData() {
        return queryData;
    }

    /**
     * Keeps the list given, so the page that passes it and the context share it.
     */
    public void setQueryData(List queryData) {
        this.queryData = queryData;
    }

    public List getOperationData() {
        return operationData;
    }

    /**
     * Replaces the operation elements of the configuration with ones built from the operation
     * rows, as <operation name><call-query href><with-param name query-param/></call-query>
     * </operation>, after the other elements. A configuration that does not parse is left as it
     * is and the error printed.
     */
    public void updateOperationDataOnXml() {
        try {
            OMElement root = DataServiceXMLUtil.getOMDocFromString(dsConfig);
            // Removed through the iterator: a detach() while iterating getChildElements() makes
            // the iterator throw ConcurrentModificationException.
            Iterator children = root.getChildElements();
            while (children.hasNext()) {
                OMElement node = (OMElement) children.next();
                if (node.getLocalName().equals("operation")) {
                    children.remove();
                }
            }

            OMFactory factory = OMAbstractFactory.getOMFactory();
            for (int i = 0; i < operationData.size(); i++) {
                List row = (List) operationData.get(i);
                OMElement operation = factory.createOMElement("operation", null);
                operation.addAttribute("name", row.get(0).toString(), null);
                OMElement callQuery = factory.createOMElement("call-query", null);
                callQuery.addAttribute("href", row.get(1).toString(), null);
                Iterator params = ((HashMap) row.get(2)).entrySet().iterator();
                while (params.hasNext()) {
                    Map.Entry param = (Map.Entry) params.next();
                    OMElement withParam = factory.createOMElement("with-param", null);
                    withParam.addAttribute("name", (String) param.getKey(), null);
                    withParam.addAttribute("query-param", (String) param.getValue(), null);
                    callQuery.addChild(withParam);
                }
                operation.addChild(callQuery);
                root.addChild(operation);
            }

            OutputStream xmlOutputStream = new ByteArrayOutputStream();
            root.serialize(xmlOutputStream);
            setDSConfig(DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString()).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clear() is called on it; it is the list behind the data source methods below.
     */
    public List getDataSourceConnectionList() {
        return dataSources;
    }

    /**
     * Replaces the source with the same id (ids compare ignoring case, as in the config
     * elements), or adds it at the end.
     */
    public void setDataSource(WSO2DataSource dataSource) {
        int index = indexOfDataSource(dataSource.getDataSourceId());
        if (index == -1) {
            dataSources.add(dataSource);
        } else {
            dataSources.set(index, dataSource);
        }
    }

    public void removeDataSource(String id) {
        int index = indexOfDataSource(id);
        if (index != -1) {
            dataSources.remove(index);
        }
    }

    /**
     * @return the source with that id, "[Default]" for the one without an id, or null.
     */
    public WSO2DataSource getDataSource(String id) {
        int index = indexOfDataSource(id);
        if (index == -1) {
            return null;
        }
        return (WSO2DataSource) dataSources.get(index);
    }

    private int indexOfDataSource(String id) {
        for (int i = 0; i < dataSources.size(); i++) {
            if (((WSO2DataSource) dataSources.get(i)).getDataSourceId().equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The ids in the order the sources were added.
     */
    public String[] getDataSourceIdList() {
        String[] ids = new String[dataSources.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((WSO2DataSource) dataSources.get(i)).getDataSourceId();
        }
        return ids;
    }

    public boolean isDataSourceIdPresent(String id) {
        return indexOfDataSource(id) != -1;
    }

    /**
     * @param operation DS_OPERATION_CREATE, DS_OPERATION_EDIT or DS_OPERATION_DEPLOY
     */
    public void setDataServiceOperation(int operation) {
        dataServiceOperation = operation;
    }

    public boolean isCreatingDataService() {
        return dataServiceOperation == DS_OPERATION_CREATE;
    }

    public boolean isEditingDataService() {
        return dataServiceOperation == DS_OPERATION_EDIT;
    }

    public boolean isDeployingDataService() {
        return dataServiceOperation == DS_OPERATION_DEPLOY;
    }

    public void setShowOnlyDeployLocations(boolean showOnlyDeployLocations) {
        this.showOnlyDeployLocations = showOnlyDeployLocations;
    }

    public boolean isShowOnlyDeployLocations() {
        return showOnlyDeployLocations;
    }

    /**
     * Another path counts as not loaded yet, so the next load reads it.
     */
    public void setDataServicePathForEditing(String path) {
        if (!path.equals(dataServicePathForEditing)) {
            dataServiceFileLoaded = false;
        }
        dataServicePathForEditing = path;
    }

    public String getDataServicePathForEditing() {
        return dataServicePathForEditing;
    }

    /**
     * True for an http: or https: url, in any case, as DataServiceXMLUtil reads them.
     */
    public boolean isDataServiceEditingFileUrl() {
        String path = dataServicePathForEditing.toUpperCase();
        return path.startsWith("HTTP:") || path.startsWith("HTTPS:");
    }

    public void setOverwriteDataServiceEditing(boolean overwrite) {
        overwriteDataServiceEditing = overwrite;
    }

    public boolean isOverwriteDataServiceEditing() {
        return overwriteDataServiceEditing;
    }

    public boolean isRemoteServerUsage() {
        return remoteServerUsage;
    }

    public void setRemoteServerUsage(boolean remoteServerUsage) {
        this.remoteServerUsage = remoteServerUsage;
    }

    public String getCarbonHome() {
        return carbonHome;
    }

    public void setCarbonHome(String carbonHome) {
        this.carbonHome = carbonHome;
    }

    /**
     * Looks like http(s)://host[:port].
     */
    public String getWSASServerUrl() {
        return wsasServerUrl;
    }

    public void setWSASServerUrl(String url) {
        wsasServerUrl = url;
    }

    public String getServerUserName() {
        return serverUserName;
    }

    public void setServerUserName(String userName) {
        serverUserName = userName;
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public void setServerPassword(String password) {
        serverPassword = password;
    }

    public boolean isTryIt() {
        return tryIt;
    }

    public void setTryIt(boolean tryIt) {
        this.tryIt = tryIt;
    }

    public boolean isDeployInWorkspaceProject() {
        return deployInWorkspaceProject;
    }

    public void setDeployInWorkspaceProject(boolean deployInWorkspaceProject) {
        this.deployInWorkspaceProject = deployInWorkspaceProject;
    }

    /**
     * @param location a workspace-relative folder ("project/folder"), or null for none valid
     */
    public void setDeployWorkSpaceLocation(IPath location) {
        deployWorkSpaceLocation = location;
    }

    public IPath getDeployWorkSpaceLocation() {
        return deployWorkSpaceLocation;
    }

    /**
     * The file the workspace copy is written to: the project's location in the file system, the
     * folders after the project, then <service>.dbs. Needs the Eclipse workspace.
     */
    public String getDeployWorkSpacePath() {
        IPath folder = ResourcesPlugin.getWorkspace().getRoot().getProject(
                deployWorkSpaceLocation.segment(0)).getLocation();
        return folder.append(deployWorkSpaceLocation.removeFirstSegments(1))
                .append(getServiceName() + ".dbs").toOSString();
    }
}
