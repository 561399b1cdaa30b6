/*
 * Declares blocking control calls to the controller server: ending it by a kill or shutdown
 * request, reading its configuration, and an echo round trip. killServer takes no request and
 * returns nothing.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.EchoResponse;
import com.solnotix.controller.services.control.GetConfigRequest;
import com.solnotix.controller.services.control.GetConfigResponse;
import com.solnotix.controller.services.control.ShutdownServerRequest;
import com.solnotix.controller.services.control.ShutdownServerResponse;

public interface ControlService {

	void killServer();

	ShutdownServerResponse shutdownServer(ShutdownServerRequest request);

	GetConfigResponse getConfig(GetConfigRequest request);

	EchoResponse echo(EchoRequest request);

}
