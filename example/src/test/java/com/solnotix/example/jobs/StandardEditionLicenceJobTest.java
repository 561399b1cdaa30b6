/*
 * Exercises the Standard Edition product tile over one shared core whose licence service refuses
 * everything: refresh and details, trial registration through a scripted registration dialog,
 * email verification, and importing a file that is not a licence. The tile's actions are reached
 * by awaiting the setters the tile view was given and running their first argument. DialogService
 * is replaced so that showStandardEditionRegistrationDialog runs a real registration presenter
 * over the recorded dialog and keeps its result in registered. Start waits until the tile has seen
 * two licence changes, so every test begins after the initial entitlement check has settled.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.AddLicensePopoverView;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.EmailVerificationPopoverView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductTileModel;
import com.solnotix.core.models.view.RegistrationFields;
import com.solnotix.core.models.view.RegistrationStatusIcon;
import com.solnotix.core.models.view.StandardEditionProductTileView;
import com.solnotix.core.models.view.StandardEditionRegistrationDialog;
import com.solnotix.core.scan.view.StandardEditionRegistrationDialogPresenter;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.NotificationPopupService;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.events.types.license.LicenseStateEventListener;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Standard Edition tile's trial registration and email verification, licence
 * import, and licence status, refresh and details. The stand-in's licence service refuses them all.
 */
class StandardEditionLicenceJobTest {
    private static final CallerUi fakes = new CallerUi();
    private static final Recorder<NotificationPopupService> popups = Recorder.of(NotificationPopupService.class);
    private static final Recorder<StandardEditionRegistrationDialog> dialog = Recorder.of(StandardEditionRegistrationDialog.class);
    /**
     * Starts true, so a refused registration shows up as the change to false.
     */
    private static final AtomicBoolean registered = new AtomicBoolean(true);
    private static StartedCore core;

    @BeforeAll
    static void start() throws Exception {
        core = StartedCore.start(services -> {
            fakes.install(services);
            services.replaceService(NotificationPopupService.class, popups.proxy);
            // Only the registration dialog method is answered; every other DialogService method
            // answers null.
            services.replaceService(DialogService.class, Recorder.answering(DialogService.class, Recorder.of(DialogService.class),
                (method, args) -> {
                    if (method.getName().equals("showStandardEditionRegistrationDialog")) {
                        // The presenter's showDialog result is kept for the trial test and also
                        // handed back to the caller.
                        registered.set(new StandardEditionRegistrationDialogPresenter(services, registrationDialog(), null).showDialog());
                        return registered.get();
                    }
                    return null;
                }));
        });
        // Bound after start returns, once the core's services exist.
        fakes.bind(core.services);
        core.get(EntitlementService.class).checkEntitlements();
        // Setup goes on only after exactly two onLicenseChanged calls on the tile, following the
        // explicit entitlement check.
        Recorder.until(() -> tile().calls("onLicenseChanged").size() == 2);
    }

    @AfterAll
    static void stop() {
        core.close();
    }

    @Test
    void licenceStatusRefreshAndDetailsShowThatThereIsNoLicence() throws Exception {
        action("setOnRefreshLicenseLinkClicked").run();
        // Refresh first shows the loading state, then a new tile model.
        tile().awaitCall("updateTileWhileLoading");
        ProductTileModel model = (ProductTileModel) tile().awaitCall("updateTile")[0];
        assertEquals(CheckLicenseResponse.LicenseState.NoLicense, model.getLicense().getLicenseState());
        // Neither the licence nor the tile model counts as entitled.
        assertFalse(model.getLicense().isEntitled() || model.isEntitled());

        action("setOnOpenDetailsClickedNotification").run();
        // The notification details get the same licence object the tile shows.
        assertEquals(model.getLicense(), popups.awaitCall("licenseStatusDetails")[0]);

        action("setOnOpenDetailsClickedPopover").run();
        // The second argument of showDefaultPopover is the message, whose LICENSE_DETAILS_SOURCE
        // part carries the no-licence text.
        NotificationMessage details = (NotificationMessage) fakes.factory.awaitCall("showDefaultPopover")[1];
        assertEquals(Messages.getMessage("LicenceStatusNoLicenseDetails"), details.getContentByID("LICENSE_DETAILS_SOURCE").getContent());
        assertEquals(Messages.getMessage("LicenseStatusDetailsPopupTitle"), fakes.popover(DefaultPopoverView.class).awaitCall("setTitleAndSeverity")[0]);
        fakes.productsTab.awaitCall("showPopover");
    }

    @Test
    void trialRegistrationAndEmailVerificationAreRefused() throws Exception {
        // The trial action opens the registration dialog through DialogService and returns once
        // the scripted dialog has finished.
        action("setLaunchTrialAction").run();
        assertFalse(registered.get());
        // Index 1 is the second setStatus, the one made after registering, and it must be an
        // error.
        Object[] status = dialog.calls("setStatus").get(1);
        assertEquals(RegistrationStatusIcon.Error, status[0]);
        // After the refusal, the register button and the fields are left enabled.
        assertEquals(List.of(true, true), List.of(dialog.last("setRegistrationButtonEnablement")[0], dialog.last("setFieldsEnablement")[0]));

        action("setOnOpenEmailVerificationPopOverClicked").run();
        Recorder<EmailVerificationPopoverView> email = fakes.popover(EmailVerificationPopoverView.class);
        ((Runnable) email.awaitCall("setOnRetrieveEmailAction")[0]).run();
        ((Runnable) email.awaitCall("setOnRefreshLicenseStatusAction")[0]).run();
        ((Runnable) email.awaitCall("setOnResendTrialEmailAction")[0]).run();
        // The email is empty, verification shows NoLicense and resending reports false.
        assertEquals("", email.awaitCall("updateEmail")[0]);
        assertEquals(CheckLicenseResponse.LicenseState.NoLicense, email.awaitCall("updateVerificationStatusUI")[0]);
        assertEquals(false, email.awaitCall("updateResendTrialEmailStatusUI")[0]);
        // Asking the licence service directly confirms that nothing was granted.
        assertEquals(CheckLicenseResponse.LicenseState.NoLicense,
            core.get(StandardEditionLicenseService.class).fetchLicense().getLicenseState());
    }

    @Test
    void importingALicenceFileIsRefused() throws Exception {
        List<Object> imported = new CopyOnWriteArrayList<>();
        // Only valid-import events are listened for, and this list must stay empty.
        core.get(PluginEventService.class).addPluginEventListener((LicenseStateEventListener) imported::add,
            EnumSet.of(LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED));
        // A temporary file whose text is not a licence.
        Path licence = Files.writeString(Files.createTempFile("licence", ".lic"), "not a licence");

        action("setOnAddLicenseLinkClicked").run();
        Recorder<AddLicensePopoverView> popover = fakes.popover(AddLicensePopoverView.class);
        @SuppressWarnings("unchecked")
        Consumer<String> onLicenseSelected = (Consumer<String>) popover.awaitCall("setOnLicenseSelected")[0];
        // Selecting the path starts the import.
        onLicenseSelected.accept(licence.toString());

        Object[] result = popover.awaitCall("updateLicenseStatusUI");
        // A false first argument reports that the import failed.
        assertEquals(false, result[0]);
        // Waits 1.5 seconds, since the absence of onContinueButtonClicked can only be checked
        // after some time has passed.
        Thread.sleep(1500);
        assertTrue(popover.calls("onContinueButtonClicked").isEmpty());
        assertTrue(imported.isEmpty());
        StandardEditionLicense license = core.get(StandardEditionLicenseService.class).fetchLicense();
        assertEquals(CheckLicenseResponse.LicenseState.NoLicense, license.getLicenseState());
    }

    private static Recorder<StandardEditionProductTileView> tile() {
        @SuppressWarnings("unchecked")
        Recorder<StandardEditionProductTileView> tile = (Recorder<StandardEditionProductTileView>) fakes.tiles.get(ProductTileEnum.STANDARD_EDITION);
        return tile;
    }

    private static Runnable action(String setter) throws Exception {
        // Awaits the setter and returns its first argument, the action the tile was given.
        return (Runnable) tile().awaitCall(setter)[0];
    }

    /**
     * The IDE's modal registration dialog: the user fills it in and registers, and it closes once the
     * answer is shown.
     */
    private static StandardEditionRegistrationDialog registrationDialog() {
        // Only showDialog acts: it runs the action passed to setButtonAction with filled-in fields
        // and returns after the second setStatus, so the presenter sees the dialog close only once
        // the answer is shown.
        return Recorder.answering(StandardEditionRegistrationDialog.class, dialog, (method, args) -> {
            if (method.getName().equals("showDialog")) {
                @SuppressWarnings("unchecked")
                Consumer<RegistrationFields> register = (Consumer<RegistrationFields>) dialog.calls("setButtonAction").get(0)[0];
                // Fixed sample values with the country code GB.
                register.accept(new RegistrationFields("Ada", "Lovelace", "Engines", "ada@example.com", new RegistrationFields.Country("GB")));
                try {
                    Recorder.until(() -> dialog.calls("setStatus").size() == 2);
                } catch (Exception e) {
                    // Wrapped unchecked because this runs inside the answer lambda.
                    throw new IllegalStateException(e);
                }
            }
            return null;
        });
    }
}
