/*
 * Combines the popover contract for an AuthenticationModel with the full AuthenticationView
 * contract, and adds page title and text setters and a tutorial link callback.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;

import java.util.function.Consumer;

public interface AuthenticationPopoverView extends PopoverView<AuthenticationModel>, AuthenticationView {

    void setAuthPageTitleAndIntro(String title, String intro);

    void setToolAvailablePageTitleAndContent(String pageTitle, String firstText, String secondText, String thirdText, String fourthText, String fifthText);

    /**
     * Same signature as in AuthenticationView, so one implementation satisfies both.
     */
    void showStatusText(String text, boolean success, LicensedToolsConfig.Type toolType);

    void setOnTutorialLinkClicked(Consumer<String> action);
}
