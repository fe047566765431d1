package com.cyvitro.girlsecret.ui.inf;

/**
 * Interface representing a View that will use to load data.
 */
public interface LoadDataView {
  /**
   * Show the empty-data view.
   */
  public void showEmptyData();

  /**
   * Hide the empty-data view.
   */
  public void hideEmptyData();

}
