/*
 * ReportClient starts in OPEN; the tests show CLOSED drops reports.
 */
package com.cm.base.infoc.model;

public enum ReportState {
	OPEN,
	CLOSED
}
