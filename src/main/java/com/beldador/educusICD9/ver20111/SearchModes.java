/*
 * Filter and sort codes for searches; the sort codes double as options-menu item ids.
 */
package com.beldador.educusICD9.ver20111;

public class SearchModes {
	public static final int ALL = 1;
	public static final int FAVORITES = 2;
	public static final int COMMONLYUSED = 3;
	public static final int NO_SORT = 0;
	public static final int SORT_BY_CODE = 1;
	public static final int SORT_BY_DESCRIPTION = 2;

}
