package org.wso2.ws.dataservice.ide.util;

import java.net.URL;

import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.internal.browser.DefaultWebBrowser;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;

public class WTPInternalBrowserCommand {
	private static IWebBrowser browser = null ;
	/**
	 * Keeps the opened browser in a static field so closeUpInternalBrowser can close it. A
	 * malformed url throws before anything opens.
	 */
	public static void popUpInternalBrowser( String url ) throws Exception
	{
		WSO2DataservicePlugin.getDefault().getWorkbench().getBrowserSupport();
		browser = new DefaultWebBrowser( null, "test" ) ;
		URL urlToOpen = new URL( url );
		browser.openURL( urlToOpen );

	}
	
	/**
	 * Call this only after popUpInternalBrowser; before that, browser is null.
	 */
	public static void closeUpInternalBrowser()
	{
		browser.close();
	}
}
