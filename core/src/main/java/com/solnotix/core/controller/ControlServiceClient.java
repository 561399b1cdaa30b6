/*
 * Implements ControlService with one blocking stub on the given channel. Three methods forward
 * directly, while killServer also shuts the channel down afterwards.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.services.control.ControlServiceGrpc;
import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.EchoResponse;
import com.solnotix.controller.services.control.GetConfigRequest;
import com.solnotix.controller.services.control.GetConfigResponse;
import com.solnotix.controller.services.control.KillServerRequest;
import com.solnotix.controller.services.control.ShutdownServerRequest;
import com.solnotix.controller.services.control.ShutdownServerResponse;

import vendor.io.grpc.Channel;
import vendor.io.grpc.ManagedChannel;

class ControlServiceClient implements ControlService {

	private final ControlServiceGrpc.ControlServiceBlockingStub blockingStub;

	ControlServiceClient(ManagedChannel channel) {
		this.blockingStub = ControlServiceGrpc.newBlockingStub(channel);
	}

	@Override
	public void killServer() {
		// Any exception from the kill call is ignored, so the channel is shut down even when the
		// server drops the connection or is already gone.
		try {
			KillServerRequest request = KillServerRequest.getDefaultInstance();
			blockingStub.killServer(request);
		} catch (Exception e) {
			// do nothing
		}

		// After the kill request, shut down the underlying channel if it is managed.
		Channel mc = blockingStub.getChannel();
		// shutdown refuses new calls on this channel, including calls from other stubs built on
		// it, but lets calls already in progress finish.
		if (mc instanceof ManagedChannel) {
			((ManagedChannel)mc).shutdown();
		}
	}

	@Override
	public ShutdownServerResponse shutdownServer(ShutdownServerRequest request) {
		return blockingStub.shutdownServer(request);
	}

	@Override
	public GetConfigResponse getConfig(GetConfigRequest request) {
		return blockingStub.getConfig(request);
	}

	@Override
	public EchoResponse echo(EchoRequest request) {
		return blockingStub.echo(request);
	}

}
