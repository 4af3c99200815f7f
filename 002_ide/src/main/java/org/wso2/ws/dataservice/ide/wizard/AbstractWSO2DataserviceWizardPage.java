/*
 * Base for the wizard's step pages: the wizard calls these three hooks to sync each page with the
 * shared context and config text.
 */
package org.wso2.ws.dataservice.ide.wizard;

import org.eclipse.jface.wizard.WizardPage;

public abstract class AbstractWSO2DataserviceWizardPage extends WizardPage {

	protected AbstractWSO2DataserviceWizardPage(String pageName) {
		super(pageName);
	}
	
	public abstract void refreshConfig( String config );
	public abstract void updatePageWithContext();
	public abstract String loadPreviousConfig();

}
