/*
 * Deploys a .dbs to a local upload server process that runs on a free port with its own folder,
 * and checks what that server lists. Before starts the server and After destroys it, so every test
 * gets a fresh one. One test uses the normal wizard in deploy mode, saves the credentials and then
 * checks that the next run reopens with the same url, user and password. The other test opens the
 * wizard directly in deploy mode and expects a bad url to be refused and a wrong password to fail
 * with return code 401.
 */
package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.PasswordBox;
import org.wso2.ws.dataservice.ide.util.WSASUploadServiceRequestUtilTest;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * Deploying a .dbs, also in the deploy-mode wizard, to the stand-in server (started here on a
 * free port with a fresh folder, user deployer), and what the next run keeps.
 */
public class DeployJobTest {

    /**
     * Started in the Before method and destroyed in the After method, so a test failure does not
     * leave it running.
     */
    private Process server;
    /**
     * Built from the free port chosen in the Before method, it is both the upload target typed
     * into the wizard and the base of the listing url.
     */
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        Ui.reset();
        File folder = Files.createTempDirectory("stand-in").toFile();
        // A second free port is taken for the server's other listener, so the two never collide.
        int port = WSASUploadServiceRequestUtilTest.freePort();
        serverUrl = "http://localhost:" + port;
        server = WSASUploadServiceRequestUtilTest.startStandIn(folder, port,
                WSASUploadServiceRequestUtilTest.freePort());
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Fetches the server's /services/ page and turns its lines into a bracketed string, used both
     * as the assertion message and for the contains check.
     */
    private String listed() throws Exception {
        InputStream in = new URL(serverUrl + "/services/").openStream();
        String list = Arrays.toString(new String(in.readAllBytes(), "UTF-8").split("\n"));
        in.close();
        return list;
    }

    /** Set Credentials: the PasswordBox, with "Save credentials" ticked when save. */
    private static void credentials(Object page, String user, String password, boolean save) {
        // The handler must be in place before the credential button is clicked, because that click
        // opens the PasswordBox.
        Ui.when(PasswordBox.class, s -> {
            ((Text) Ui.get(s.getData(), "nameText")).setText(user);
            ((Text) Ui.get(s.getData(), "passwordText")).setText(password);
            if (save) {
                // Clicked only when save is true. The refused-login test leaves it unticked, so
                // nothing from a wrong password is saved.
                Ui.click((Button) Ui.get(s.getData(), "savePasswordButton"));
            }
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "credentialButton"));
    }

    @Test
    public void deploysToServerAndNextRunKeepsSettings() throws Exception {
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());
        Object page = wizard.getCurrentPage();
        // Switches step zero to deploying an existing file, so Finish uploads the file instead of
        // building a service.
        Ui.click((Button) Ui.get(page, "deployDataServiceInWSASButton"));
        ((Text) Ui.get(page, "dataServiceFileLocationText")).setText(Ui.employeesDbs().getPath());
        ((Text) Ui.get(page, "remoteServerUrlText")).setText(serverUrl);
        credentials(page, "deployer", "s3cret", true);
        Ui.answer(SWT.OK);
        Ui.press(wizard, IDialogConstants.FINISH_ID);
        // The upload runs in the background. Up to 70 seconds is allowed for the shell to close
        // after the success message.
        Ui.waitFor("the wizard to close", 70000, () -> wizard.getShell() == null);
        assertEquals("[Data Service Deployed Successfully]", Ui.messages.toString());
        assertTrue(listed(), listed().contains("Employees"));

        // The next run starts with the server url of the last upload and the saved credentials.
        Ui.nextRun();
        Ui.reset();
        WizardDialog next = Ui.open(new WSO2DataserviceWizard());
        assertEquals(serverUrl, ((Text) Ui.get(next.getCurrentPage(), "remoteServerUrlText")).getText());
        PersistentDSContext context = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        assertEquals("deployer", context.getServerUserName());
        assertEquals("s3cret", context.getServerPassword());
    }

    @Test
    public void deployModeWizardReportsRefusedLogin() throws Exception {
        // Opening with DATA_SERVICE_DEPLOY and a file path skips the mode choice, so the first
        // page already asks for the server.
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard(WSO2DataserviceWizard.DATA_SERVICE_DEPLOY,
                Ui.employeesDbs().getPath()));
        WizardPage page = (WizardPage) wizard.getCurrentPage();
        Text url = (Text) Ui.get(page, "remoteServerUrlText");
        // The missing colon after http makes the url invalid, so Finish is disabled.
        url.setText("http//localhost:9763");
        assertEquals("Deploy url validation failed!, Please type a valid url", page.getErrorMessage());
        assertFalse(Ui.enabled(wizard, IDialogConstants.FINISH_ID));
        url.setText(serverUrl);

        credentials(page, "deployer", "wrong", false);
        Ui.answer(SWT.OK);
        Ui.press(wizard, IDialogConstants.FINISH_ID);
        // A refused upload leaves the wizard open, so the test waits for the error message instead
        // of for the shell.
        Ui.waitFor("the error", 30000, () -> !Ui.messages.isEmpty());
        assertEquals("[Error occured while deploying to the wsas server. Return code: 401]", Ui.messages.toString());
        assertTrue("the wizard stays open", wizard.getShell() != null);
        // The server must not list the service after the 401.
        assertFalse(listed(), listed().contains("Employees"));
    }
}
