/*
 * Reports the outcome of loading issues: a status, error text and code, the column models and the
 * scan date. The convenience constructors chain to the full constructor. They fill in an empty
 * column list, empty error text or a null scan date as the case needs, and an error code of 500
 * unless one is given.
 */
package com.solnotix.core.issues.models;

import com.solnotix.core.models.view.ColumnModel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class IssuesLoaderResult {
  private final LoadResultStatus status;
  private final String error;
  private final int errorCode;
  private final List<ColumnModel> columns;
  private final LocalDateTime scanDate;

  public enum LoadResultStatus {
    SUCCESS, ERROR, CANCELLED, OUT_OF_DATE
  }

  public IssuesLoaderResult(final LoadResultStatus status) {
    // Any status with no data gives empty error text, an empty column list, a null scan date and
    // code 500.
    this(status, "", new ArrayList<>(), null);
  }

  public IssuesLoaderResult(final List<ColumnModel> columns,
                            final LocalDateTime scanDate) {
    this(LoadResultStatus.SUCCESS, "", columns, scanDate);
  }

  public IssuesLoaderResult(final String error) {
    // For example, new IssuesLoaderResult("timeout") gives status ERROR with code 500.
    this(LoadResultStatus.ERROR, error, new ArrayList<>(), null);
  }

  public IssuesLoaderResult(final String error, final int errorCode) {
    this(LoadResultStatus.ERROR, error, errorCode, new ArrayList<>(), null);
  }

  public IssuesLoaderResult(final LoadResultStatus status,
                            final String error,
                            final List<ColumnModel> columns,
                            final LocalDateTime scanDate) {
    this(status, error, 500, columns, scanDate); // default error code is 500
  }

  public IssuesLoaderResult(final LoadResultStatus status, final String error, final int errorCode, final List<ColumnModel> columns, final LocalDateTime scanDate) {
    this.status = status;
    this.error = error;
    this.errorCode = errorCode;
    this.columns = columns;
    this.scanDate = scanDate;
  }

  public List<ColumnModel> getColumns() {
    return columns;
  }

  public String getError() {
    return error;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * There is no success check here; SUCCESS is the case where all three status checks return
   * false.
   */
  public boolean isCancelled() {
    if (status == LoadResultStatus.CANCELLED) {
      return true;
    }

    return false;
  }

  public boolean isError() {
    if (status == LoadResultStatus.ERROR) {
      return true;
    }

    return false;
  }

  public boolean isOutOfDate() {
    if (status == LoadResultStatus.OUT_OF_DATE) {
      return true;
    }

    return false;
  }

  public LocalDateTime getScanDate() {
    return scanDate;
  }
}
