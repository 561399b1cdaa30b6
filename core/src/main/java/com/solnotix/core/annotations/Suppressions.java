package com.solnotix.core.annotations;

public enum Suppressions {
	;

	/** Suppress unchecked warnings. */
	public static final String UNCHECKED_SAFE = "unchecked";

	/** Suppress raw types warnings. */
	public static final String RAWTYPES_INHERITED = "rawtypes";

	/** Suppress deprecation warnings for acknowledged technical debt. */
	public static final String DEPRECATION_TECHDEBT = "deprecation";

	/** Suppress deprecation warnings for compatibility. */
	public static final String DEPRECATION_COMPAT = "deprecation";

	/** Suppress restriction warnings where no alternative exists. */
	public static final String RESTRICTION_NO_ALTERNATIVE = "restriction";

	public static final String INCOMPLETE_SWITCH_TECHDEBT = "incomplete-switch";

}
