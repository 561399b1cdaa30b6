/*
 * Configures Black Duck product setup on top of AbstractProductSetupService. It passes the Black
 * Duck tile and tool type to the base, always allows setup, always requires authentication, and
 * installs the main tool by updating or installing Black Duck.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

public class BlackDuckSetupServiceImpl extends AbstractProductSetupService {
	public BlackDuckSetupServiceImpl(@NotNull ServiceProvider serviceProvider) {
		super(serviceProvider, ProductTileEnum.BLACKDUCK, LicensedToolsConfig.Type.Blackduck, null);
	}

	@Override
	protected boolean allowSetup()
	{
		return true;
	}

	@Override
	public void updateOrInstallMainTool() {
		updateOrInstallTool(LicensedToolsConfig.Type.Blackduck);
	}

	/**
	 * Black Duck has no secondary tool, so this does nothing.
	 */
	@Override
	public void updateOrInstallSecondaryTool() {
		//n/a
	}

	@Override
	protected void customSetup(LicensedToolsConfig.Type tool) {

	}

	@Override
	protected boolean needsAuthentication(LicensedToolsConfig.Type tool) {
		return true;
	}

}
