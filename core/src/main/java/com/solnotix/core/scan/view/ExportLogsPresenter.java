/*
 * Drives the export-logs view: initView binds the export and open-folder buttons, export builds a
 * CollectLogsRequest and sends it through the diagnostic service, and the asynchronous reply is
 * mapped onto the view. The request carries the analysis context id and the plugin log file
 * locations. Opening a folder is passed straight to DesktopIOUtils.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.ExportLogsView;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.DesktopIOUtils;
import com.solnotix.core.utils.LoggerUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportLogsPresenter extends AbstractViewPresenter<ExportLogsView, Model> {

    private static final CSLogger logger = Logger.getLogger(ExportLogsPresenter.class.getName());

    public ExportLogsPresenter(@NotNull ServiceProvider serviceProvider, @Nullable ExportLogsView view, @Nullable Model model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initView(Model model) {
        super.initView(model);
        // The handlers are bound right after the base class sets up the view, and only when a view
        // exists.
        getView().ifPresent(vw -> {
            vw.setExportLogsClicked(this::sendCollectLogsRequest);
            vw.setOpenLogsFolderClicked(this::onOpenFolderClicked);
        });
    }

    private void sendCollectLogsRequest() {
        var acService = getServiceProvider().getService(AnalysisContextService.class);
        var collectLogsRequestBuilder = CollectLogsRequest.newBuilder();
        // If collecting the context id or the plugin log files throws, the error is logged and the
        // request is still built and sent with whatever fields were set before the exception.
        try {
            collectLogsRequestBuilder.setContextId(acService.getContextId())
                    .addAllAdditionalLocations(LoggerUtils.getAllPluginLogFiles());
        } catch (IOException e) {
            logger.error("Exception while exporting logs", e);
        }
        var controllerService = getServiceProvider().getService(ControllerClientService.class);

        // Without a diagnostic service the click does nothing and the view gets no response.
        controllerService
                .getDiagnosticService().ifPresent(diagnosticService -> MoreFutures.transform(
                        diagnosticService.collectLogs(collectLogsRequestBuilder.build()),
                        (result) -> {
                            CollectLogsResponse collectLogsResponse = result;
                            if (collectLogsResponse != null) {
                                processExportLogsResponse(collectLogsResponse);

                            }
                            // The transform's result is not used; it exists only to run the
                            // callback when the reply completes.
                            return null;
                        })
        );
    }

    private void onOpenFolderClicked(String path) {
        DesktopIOUtils.openFolder(path);
    }

    private void processExportLogsResponse(CollectLogsResponse collectLogsResponse) {
        getView().ifPresent(vw -> {
            // A Success status shows the archive location, and any other status shows the server
            // message; the status is passed too, so the view can tell the two kinds of text apart.
            var response = collectLogsResponse.getStatus().equals(CollectLogsResponse.Status.Success) ? collectLogsResponse.getArchiveLocation() : collectLogsResponse.getMessage();
            vw.handleExportLogsResponse(response, collectLogsResponse.getStatus());
        });
    }
}
