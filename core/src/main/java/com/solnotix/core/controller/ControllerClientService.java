/*
 * Declares a controller connection that is started and disconnected as a whole. It hands out each
 * service client, and the controller address, as an Optional.
 */
package com.solnotix.core.controller;

import java.util.Optional;

public interface ControllerClientService {

	boolean start();

	void disconnect();

	Optional<AnalysisService> getAnalysisService();

	Optional<ControlService> getControlService();

	Optional<IssuesService> getIssuesService();

	Optional<UserService> getUserService();

	Optional<ConfigurationService> getConfigurationService();

	Optional<ToolService> getToolService();

	Optional<TelemetryService> getTelemetryService();

	Optional<DiagnosticService> getDiagnosticService();

	Optional<RegistrationService> getRegistrationService();

	Optional<SigmaService> getSigmaService();

	Optional<String> getControllerAddress();

}
