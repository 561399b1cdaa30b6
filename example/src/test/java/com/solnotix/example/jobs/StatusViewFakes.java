package com.solnotix.example.jobs;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.view.AddLicensePopoverView;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.DownloadPopoverView;
import com.solnotix.core.models.view.EmailVerificationPopoverView;
import com.solnotix.core.models.view.EnterpriseProductTileView;
import com.solnotix.core.models.view.NotificationsTabView;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductTileView;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.StandardEditionProductTileView;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.models.view.UpdatePopoverView;
import com.solnotix.core.models.view.WelcomeMessagePopoverView;
import com.solnotix.core.scan.view.AddLicensePopoverPresenter;
import com.solnotix.core.scan.view.DefaultPopoverPresenter;
import com.solnotix.core.scan.view.DownloadPopoverPresenter;
import com.solnotix.core.scan.view.EmailVerificationPopoverPresenter;
import com.solnotix.core.scan.view.PopoverPresenter;
import com.solnotix.core.scan.view.UpdatePopoverPresenter;
import com.solnotix.core.scan.view.WelcomeMessagePopoverPresenter;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.example.ExampleServiceProvider;
import com.solnotix.example.Recorder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;


/**
 * The IDE's side of the status view in the job tests: its presenter provider, the status view with its
 * Notifications and Products tabs, and the tiles and popovers that the UI factory builds, all recording.
 */
final class StatusViewFakes {
    final Recorder<StatusView> status = Recorder.of(StatusView.class);
    final Recorder<ProductsTabView> productsTab = Recorder.of(ProductsTabView.class);
    final Recorder<NotificationsTabView> notificationsTab = Recorder.of(NotificationsTabView.class);
    final Recorder<UiComponentFactory> ui = Recorder.of(UiComponentFactory.class);
    /** The tiles by product, and their tool rows by "PRODUCT/main" or "PRODUCT/secondary". */
    final Map<ProductTileEnum, Recorder<? extends ProductTileView>> tiles = new ConcurrentHashMap<>();
    final Map<ProductTileEnum, ProductTileView> tileViews = new ConcurrentHashMap<>();
    final Map<String, Recorder<ToolDetailsView>> tools = new ConcurrentHashMap<>();
    /** The view of the popover of each kind shown last. */
    final Map<Class<?>, Recorder<?>> popovers = new ConcurrentHashMap<>();
    final StatusView statusView = answering(StatusView.class, status, (method, args) -> switch (method.getName()) {
        case "getProductsTabView" -> productsTab.proxy;
        case "getNotificationsTabView" -> notificationsTab.proxy;
        default -> null;
    });

    /**
     * Registers the fakes as the caller's status view provider and UI factory; call before start.
     */
    void install(ExampleServiceProvider services) {
        services.replaceService(UiComponentFactory.class, uiFactory(services));
    }

    @SuppressWarnings("unchecked")
    <T> Recorder<T> popover(Class<T> type) {
        return (Recorder<T>) popovers.get(type);
    }

    /**
     * A fake of {@code type} that records each call in {@code recorder} and answers what {@code answer}
     * gives, or the recorder's empty value where it gives null.
     */
    static <T> T answering(Class<T> type, Recorder<T> recorder, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                    ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object recorded;
            try {
                recorded = method.invoke(recorder.proxy, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Object answered = answer.apply(method, args);
            return answered != null ? answered : recorded;
        }));
    }

    private UiComponentFactory uiFactory(ServiceProvider services) {
        return answering(UiComponentFactory.class, ui, (method, args) -> switch (method.getName()) {
            case "getStandardEditionTile" -> tile(ProductTileEnum.STANDARD_EDITION, StandardEditionProductTileView.class);
            case "getProductTile" -> tile(((ProductStrategy) args[1]).getProductTileEnum(), EnterpriseProductTileView.class);
            case "showDownloadPopover" -> shown(new DownloadPopoverPresenter(services, view(DownloadPopoverView.class), closing(args[0])), args[1]);
            case "showWelcomePopover" -> shown(new WelcomeMessagePopoverPresenter(services, view(WelcomeMessagePopoverView.class), closing(args[0])), args[1]);
            case "showDefaultPopover" -> shown(new DefaultPopoverPresenter(services, view(DefaultPopoverView.class), closing(args[0])), args[1]);
            case "showAddLicensePopover" -> shown(new AddLicensePopoverPresenter(services, view(AddLicensePopoverView.class), closing(args[0])), args[1]);
            case "showEmailVerificationPopover" ->
                shown(new EmailVerificationPopoverPresenter(services, view(EmailVerificationPopoverView.class), closing(args[0])), args[1]);
            case "showUpdatePopover" -> new UpdatePopoverPresenter(services, view(UpdatePopoverView.class),
                (LicensedToolsConfig.Type) args[1], (String) args[2], (Runnable) args[3], closing(args[0]));
            default -> null;
        });
    }

    private <T extends ProductTileView> T tile(ProductTileEnum product, Class<T> type) {
        Recorder<T> recorder = Recorder.of(type);
        T tile = answering(type, recorder, (method, args) -> switch (method.getName()) {
            case "getMainToolDetails" -> tools.computeIfAbsent(product + "/main", key -> Recorder.of(ToolDetailsView.class)).proxy;
            case "getSecondaryToolDetails" -> tools.computeIfAbsent(product + "/secondary", key -> Recorder.of(ToolDetailsView.class)).proxy;
            default -> null;
        });
        tileViews.put(product, tile);
        tiles.put(product, recorder);
        return tile;
    }

    /**
     * Waits up to ten seconds for {@code condition}: presenters work on the UI and background threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Binds the status view as the IDE does when it creates it, and waits for the products tab's three tiles
     * (Polaris is off) and their five engine rows.
     */
    void bind(ServiceProvider services) throws InterruptedException {
        services.getService(StatusViewPresenterProvider.class).bindToStatusView(statusView);
        await(() -> tiles.size() == 3 && tools.size() == 5);
    }

    private <T> T view(Class<T> type) {
        Recorder<T> recorder = Recorder.of(type);
        popovers.put(type, recorder);
        return recorder.proxy;
    }

    private static Runnable closing(Object view) {
        return ((PopoverDisplayingView<?>) view)::hidePopover;
    }

    private static PopoverPresenter<?, ?> shown(PopoverPresenter<?, ?> presenter, Object message) {
        presenter.parseNotification((NotificationMessage) message);
        return presenter;
    }
}
