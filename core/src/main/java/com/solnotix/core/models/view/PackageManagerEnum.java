package com.solnotix.core.models.view;

/**
 * {@code PackageManagerEnum} is the enum written to represent what is shown in the 
 * combo box for selecting a particular package manager/tool in the project files.
 */

public enum PackageManagerEnum {

    /**
     * Constants are listed in this order by values().
     */
    JAVA_HOME,
    MAVEN,
    NPM
    
}
