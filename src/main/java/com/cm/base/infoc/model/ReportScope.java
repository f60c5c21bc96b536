/*
 * An enum with the single constant All.
 */
package com.cm.base.infoc.model;

public enum ReportScope {
	All
}
