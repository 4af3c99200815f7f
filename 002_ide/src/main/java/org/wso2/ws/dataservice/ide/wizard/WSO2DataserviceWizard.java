/*
 * Eclipse new-wizard that builds, edits or deploys a data service configuration held in a
 * PersistentDSContext taken from the plugin. The constructor mode chooses which step pages
 * addPages adds and marks the context as an edit or a deploy. getNextPage and canFinish load the
 * data service file into the context when needed and push context changes into the pages. On
 * Finish, doFinish runs in the wizard container: it writes the config to a file, may upload it to
 * a remote server and poll until the service is listed, may open a try-it page, and may copy the
 * file into a workspace project.
 */
package org.wso2.ws.dataservice.ide.wizard;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.util.WSASUploadServiceRequestUtil;
import org.wso2.ws.dataservice.ide.util.WTPInternalBrowserCommand;

public class WSO2DataserviceWizard extends Wizard implements INewWizard {
    private WSO2DataserviceWizardStepZero stepZero;
    private WSO2DataserviceWizardStepOne stepOne;
    private WSO2DataserviceWizardStepTwo stepTwo;
    private WSO2DataserviceWizardStepThree stepThree;
    private ISelection selection;
    private PersistentDSContext dsContext;
    /**
     * The no-argument constructor keeps DATA_SERVICE_ALL; the two-argument one overrides it.
     */
    private int mode = DATA_SERVICE_ALL;
    /**
     * Mode values compared in addPages, performFinish, canFinish and getNextPage.
     */
    public static int DATA_SERVICE_ALL = 0;
    public static int DATA_SERVICE_EDIT = 1;
    public static int DATA_SERVICE_DEPLOY = 2 ;

    public WSO2DataserviceWizard() {
		super();
		doCommonInitiationOperations();
	}

    /**
     * Both constructors call this, so dsContext is set before addPages or any other method reads
     * it.
     */
    public void doCommonInitiationOperations(){
        setNeedsProgressMonitor(true);
		dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
    }
    
    /**
     * A non-null filePath is recorded in the context as the file to edit; null leaves the
     * context's path unchanged.
     */
    public WSO2DataserviceWizard( int modeOfExecution, String filePath ) {
		super();
		doCommonInitiationOperations();
		mode = modeOfExecution ;
		if( filePath != null )
		{
			dsContext.setDataServicePathForEditing(filePath);
		}
    }

    /**
     * Adding the page to the wizard.
     */

    public void addPages() {
    	// Edit mode sets overwrite, which makes doFinish write back to the edited file instead of
    	// choosing a new location.
    	if( mode == DATA_SERVICE_EDIT )
    	{
    		dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_EDIT) ;
    		dsContext.setOverwriteDataServiceEditing(true);
    	}
    	if( mode == DATA_SERVICE_DEPLOY )
    	{
    		dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_DEPLOY) ;
    		dsContext.setShowOnlyDeployLocations(true);
    	}
    	
    		// ALL adds steps zero to three, DEPLOY adds only step zero, and EDIT adds steps one to
    		// three; any other mode value adds no pages.
    		if( mode == DATA_SERVICE_ALL  || mode == DATA_SERVICE_DEPLOY  )
    		{
    			stepZero = new WSO2DataserviceWizardStepZero(selection);
    	 	   	addPage(stepZero);
    	    }
    	   	
    		if( mode == DATA_SERVICE_ALL  || mode == DATA_SERVICE_EDIT  )
    		{
    		 	stepOne = new WSO2DataserviceWizardStepOne(selection);
        	 	addPage(stepOne);
        	 	
        	   	stepTwo = new WSO2DataserviceWizardStepTwo(selection); 
        	    addPage(stepTwo);
        	    
          	   	stepThree = new WSO2DataserviceWizardStepThree(selection); 
        	    addPage(stepThree);
        	}
    
    }
    

	/**
	 * The context belongs to the plugin rather than to this wizard, so it is cleared here on
	 * cancel, as the finish operation does after doFinish succeeds.
	 */
	public boolean performCancel(){
		dsContext.removeContextFromMemory();
		return super.performCancel();
	}

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We
     * will create an operation and run it using wizard as execution context.
     */
    public boolean performFinish() {
        // Any exception from doFinish is wrapped in InvocationTargetException so the catch below
        // can show its message; the context is cleared only when doFinish completes.
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException {
                try {
                    doFinish(monitor);
                    dsContext.removeContextFromMemory();
                } catch (Exception e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // Runs the operation in a separate thread with no cancel button and returns when it
            // has finished.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            realException.printStackTrace();
            // A null or blank message falls back to generic text; returning false keeps the wizard
            // open so the user can retry.
            if (realException.getMessage() == null || realException.getMessage().trim().equalsIgnoreCase("")) {
                MessageDialog.openError(getShell(), "Error",
                        "Error occured while deploying the data service");
            } else {
                MessageDialog.openError(getShell(), "Error",
                        realException.getMessage());
            }
            return false;
        }
        String msg = "Data Service Deployed Successfully";
        // Edit mode reports a change, every other mode a deployment.
        if ( mode == DATA_SERVICE_EDIT)
        {
			msg = "Data Service changed Successfully";
        }
        MessageDialog.openInformation(getShell(),
                "Data Service", msg);
        return true;
    }

    /**
     * The worker method. It writes the data service configuration, uploads it
     * to the remote server when one is used, and copies it into the workspace
     * project when requested.
     * 
     * @throws Exception
     */

    private void doFinish(IProgressMonitor monitor) throws Exception {
        // The target file is the edited file when editing with overwrite, otherwise a temp file
        // for a remote server, otherwise <carbonHome>/repository/dataservices/<serviceName>.dbs;
        // with carbon home /opt/c and service Foo that is /opt/c/repository/dataservices/Foo.dbs.
        monitor.beginTask("Prepairing dataservice to be deployed...", 100);

        File dsConfigFile = null;
        if (dsContext.isEditingDataService() && dsContext.isOverwriteDataServiceEditing()) {
            dsConfigFile = new File(dsContext
                    .getDataServicePathForEditing());
        }

        if (dsConfigFile == null) {
            if (dsContext.isRemoteServerUsage()) {
                try {
                    dsConfigFile = File.createTempFile("temp", ".tmp");
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
				monitor.beginTask("Deploying the service...", 100);
				// deploy in server
                String carbonHome = dsContext.getCarbonHome();
                dsConfigFile = new File(carbonHome + File.separator
                        + "repository" + File.separator 
                        + "dataservices" + File.separator
                        + dsContext.getServiceName() + ".dbs");
            }
        }
        monitor.worked( 20 );
        try {
            // createNewFile leaves an existing file alone, and FileWriter then truncates it, so
            // the file always ends up holding exactly the current config.
            dsConfigFile.createNewFile();
        	monitor.worked( 40 );
            FileWriter out = new FileWriter(dsConfigFile);
        	monitor.worked( 60 );
            out.write(dsContext.getDSConfig());
            out.close();
            monitor.worked( 100 );

            
            // This condition is true exactly when the config was not written back over an edited
            // file, so only new or non-overwriting runs upload.
            if ( ( dsContext.isEditingDataService() &&  ! dsContext.isOverwriteDataServiceEditing() ) ||  ! dsContext.isEditingDataService() ) {
                if( dsContext.isRemoteServerUsage() ){
    				monitor.beginTask("Deploying the service in the server...", 100);
            		monitor.worked( 0 );
            		WSASUploadServiceRequestUtil instance = WSASUploadServiceRequestUtil
                            .getInstance();
            		monitor.worked( 40 );
                    int result = instance.sendUploadFileToWSAS(dsConfigFile,
                            dsContext.getServiceName(), dsContext
                                    .getWSASServerUrl(), dsContext
                                    .getServerUserName(), dsContext
                                    .getServerPassword());
            		monitor.worked( 100 );
                    // Only HTTP 200 counts as success, and the server URL is then remembered in
                    // PersistantDataServiceContext; any other code throws with the code in the
                    // message.
                    if( result == HttpURLConnection.HTTP_OK ){
                        PersistantDataServiceContext
                                .getInstance().setRemoteServerUrl(
                                        dsContext.getWSASServerUrl());
        				monitor.setTaskName("Deploying the service in the server...done");
        				monitor.done();
        				
        				// check whether service is really deployed
        				// wait for 1 min & try to determine whether the service successfully deployed.
        				monitor.beginTask("Testing whether the dataservice has successfully loaded in the server...", 100);
        				
        				monitor.worked(0);
        				int timeToSleep = 60 ; // in seconds
        				int stepSleep = 1 ; // in seconds
        				int currentSecond = 0 ;
        				boolean isServiceDeployed = false ;
        				// Sleeps one second before each check, for at most 60 checks; if the
        				// service is listed at the third check, the loop ends after about three
        				// seconds.
        				while( timeToSleep > currentSecond )
        				{
        					monitor.worked( 100 * currentSecond / timeToSleep );
        					Thread.sleep( stepSleep * 1000 );
        					currentSecond += stepSleep ;
        					isServiceDeployed = WSASUploadServiceRequestUtil.getInstance().isServiceDeployedCorrectly( dsContext.getServiceName(), dsContext.getWSASServerUrl() );
        					if( isServiceDeployed )
        						break ;
        				}
        				monitor.worked(100);
        				monitor.done();

        				// After the timeout this throws, which performFinish shows as an error
        				// while keeping the wizard open.
        				if( ! isServiceDeployed )
        				{
            				monitor.setTaskName("Testing whether the dataservice has successfully loaded in the server...FAILED");
            				throw new Exception("Unable to determine whether the deployed service was successfully published. " +
            						"Please check for the server whether the dataservice '" + dsContext.getServiceName() + "' is listed. " +
            								"If it is not listed please check the defined data service for errors.");
        				}
        				else
        				{
            				monitor.setTaskName("Testing whether the dataservice has successfully loaded in the server...SUCCESS");
        				}

        				// TRY THE SERVICE IF TRY CHECK IS ENABLED
        				if( dsContext.isTryIt() )
        				{
            				// Try-it runs only after the deployment check succeeded;
            				// WTPInternalBrowserCommand keeps the opened browser so it can be
            				// closed later.
            				monitor.beginTask("Launching web browser to try the webservice '" + dsContext.getServiceName() + "'..." , 100);
            				monitor.worked(0);
            				String tryItUrl = WSASUploadServiceRequestUtil.getInstance().getTryItUrl( dsContext.getServiceName(), dsContext.getWSASServerUrl(), dsContext.getServerUserName(), dsContext.getServerPassword() );
            				monitor.worked(50);
            				WTPInternalBrowserCommand.popUpInternalBrowser( tryItUrl  );
            				monitor.worked(100);
        				}
                    }
                    else{
        				monitor.setTaskName("Deploying the service in the server...error");
                        throw new Exception( "Error occured while deploying to the wsas server. Return code: "   + result );
                    }
                }
            }
            
        	// copy to project
            if ( dsContext.isDeployInWorkspaceProject() ) {
				monitor.beginTask("Deploying the service in the project...", 100);
				monitor.worked(0);
                // An existing copy is deleted and recreated, then written with the same config as
                // above, reusing the writer variable.
                File file = new File( dsContext.getDeployWorkSpacePath() );
                if( file.exists() )
                    file.delete() ;
        		monitor.worked( 45 );
                file.createNewFile();
                out = new FileWriter(file);
        		monitor.worked( 65 );
				out.write( dsContext.getDSConfig() );
                out.close();
                // Refreshes the project named by the first segment of the deploy location so the
                // workspace picks up the new file.
                ResourcesPlugin
                        .getWorkspace()
                        .getRoot()
                        .getProject(
                                dsContext.getDeployWorkSpaceLocation()
                                        .segment(0))
                        .refreshLocal(IResource.DEPTH_INFINITE, null);
        		monitor.worked( 100 );
            }
            
            System.out.println("Data Service Deployed Successfully");
        } catch (Exception e) {
            // The exception is logged and rethrown so performFinish can wrap it and show its
            // message.
            System.out.println("Error occured while deploying");
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * We will accept the selection in the workbench to see if we can initialize
     * from it.
     * 
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // The pages built in addPages receive this selection, so it has to arrive before addPages
        // runs for them to see it.
        this.selection = selection;
    }
    
    /**
     * The first call loads the data service file; a failed load shows a dialog, cancels the wizard
     * and returns false. For a deploy only step zero decides. Otherwise every page must be
     * complete, and while the context's reset flag is set each page is refreshed first.
     */
    public boolean canFinish()
    {
    	if( ! dsContext.isDataServiceFileLoaded() )
    	{
    		if( ! dsContext.loadDataServiceFileToContext() )
    		{
    			MessageDialog.openInformation(getShell(), "Data Service", "The data service is invalid");
    			performCancel();
    			return false ;
    		}
    		else
    		{
    			if( mode == DATA_SERVICE_EDIT )
    			{
		    		// Edit mode adds steps one to three, so these fields are set here; step zero
		    		// is not added in that mode.
		    		stepOne.updatePageWithContext();    		
		    		stepTwo.updatePageWithContext();    		
		    		stepThree.updatePageWithContext();    		
		    		dsContext.setResetDataComplete();
    			}
    		}
    	}
    	
    	
    	if( dsContext.isDeployingDataService() )
    	{
			return stepZero.isPageComplete() ;
    	}
    	
    	
    
        IWizardPage[] pages = getPages();
        AbstractWSO2DataserviceWizardPage wizardPage = null ;
        for ( int i = 0 ; i < pages.length ; i ++ ) {
				// The cast requires every page added in addPages to extend
				// AbstractWSO2DataserviceWizardPage.
				wizardPage = (AbstractWSO2DataserviceWizardPage)pages[i];
				if( dsContext.isResetData() )
				{
					wizardPage.updatePageWithContext();
				}
	            if ( ! wizardPage.isPageComplete() ) { 
	                return false;
	            }
	        
        }
        // Reached only when every page is complete; an early return above leaves the reset flag
        // set, so the next call refreshes the pages again.
        if( dsContext.isResetData() )
		{
    		dsContext.setResetDataComplete();
		}
        return true ;
    }

    /**
     * On the way into step one with no file loaded yet, this loads it and refreshes all three
     * steps. Otherwise it refreshes them when the context asks for a reset outside editing. In
     * every case the target page then gets the current config. For a deploy, navigation stops at
     * step zero.
     */
    public IWizardPage getNextPage(IWizardPage page){

        AbstractWSO2DataserviceWizardPage pageout = (AbstractWSO2DataserviceWizardPage)super.getNextPage(page);

        if( pageout != null )
        {
        	if( pageout == stepOne && !dsContext.isDataServiceFileLoaded() )
        	{
        		dsContext.loadDataServiceFileToContext();
        		stepOne.updatePageWithContext();
        		stepTwo.updatePageWithContext();
        		stepThree.updatePageWithContext();
        		dsContext.setResetDataComplete();
        	}
        	else
        	{
	        	if( !dsContext.isEditingDataService() && dsContext.isResetData() )
				{
	        		stepOne.updatePageWithContext();
	        		stepTwo.updatePageWithContext();
	        		stepThree.updatePageWithContext();
	        		dsContext.setResetDataComplete();
				}
	
	            // An empty config makes the page load its previous one before refreshConfig below
	            // reads the config again.
	            if( dsContext.getDSConfig().equals( "" ) )
	                pageout.loadPreviousConfig();
        	}
        	
            pageout.refreshConfig( dsContext.getDSConfig() );
        }
        
        if( pageout == stepOne && dsContext.isDeployingDataService() )
        	return null ;
        
        return pageout;

    }
}
