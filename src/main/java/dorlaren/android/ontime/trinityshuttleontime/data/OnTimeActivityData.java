/*
 * Holds state for an activity as plain fields with getters and setters: the loaders that fetch
 * data, stops and stop refreshes, the stop, schedule entry and route currently in focus, and one
 * flag for each dialog the activity may show. Nothing here runs on its own, so callers drive every
 * change through the setters. isAnyDialogShown folds the twelve dialog flags into one answer. No
 * field is synchronized or volatile, so the class gives no guarantee about what other threads see.
 */
package dorlaren.android.ontime.trinityshuttleontime.data;

import dorlaren.android.ontime.trinityshuttleontime.data.loaders.DataLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopRefreshLoader;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;
import dorlaren.android.ontime.trinityshuttleontime.shared.SimpleRoute;

/**
 * Keeps track of loader data and dialog states.
 */
public class OnTimeActivityData {
  /**
   * Loaders are held only by reference. The setters swap them without cancelling or releasing the
   * previous loader.
   */
  private DataLoader dataLoader;

  private StopLoader stopLoader;
  
  /**
   * Each mShown flag starts false and changes only through its setter. The class never shows or
   * hides a dialog itself, so the caller must set a flag when its dialog appears and clear it on
   * dismissal to keep isAnyDialogShown accurate.
   */
  private boolean mShownAuthorizationFailureDialog = false;

  private boolean mShownServerConnectionErrorDialog = false;

  private boolean mShownDataLoaderDialog = false;

  private boolean mShownStopLoaderDialog = false;

  private boolean mShownNoRoutesSelectedDialog = false;
  private boolean mShownRouteChooserDialog = false;
  private boolean mShownStopChooserDialog = false;

  /**
   * The stop, schedule entry and route in focus start null and stay null until set, so readers
   * must handle null.
   */
  private GeoLocatedStop geoLocatedStop;
  
  private GeoLocatedNameAndExternalSystemId glnForScheduleDisplay;
  
  private SimpleRoute simpleRoute;
  
  /**
   * This is a boxed Integer, so an unset route is null rather than zero. Unboxing it before
   * setRouteId has been called throws a NullPointerException.
   */
  private Integer routeId;
  
  private boolean mShownRouteStopDirectionsDialog = false;
  private boolean mShownWalkingOrDrivingDirectionsDialog = false;
  
  private boolean mShownStopTimesDialog = false;
  
  private StopRefreshLoader stopRefreshLoader;
  private boolean mShownStopRefreshDialog = false;
  
  private boolean mShownRouteForStopDialog = false;
  
  
  public DataLoader getDataLoader() {
    return dataLoader;
  }

  public void setDataLoader(DataLoader dataLoader) {
    this.dataLoader = dataLoader;
  }

  public StopLoader getStopLoader() {
    return stopLoader;
  }

  public void setStopLoader(StopLoader stopLoader) {
    this.stopLoader = stopLoader;
  }

  public boolean ismShownDataLoaderDialog() {
    return mShownDataLoaderDialog;
  }

  public void setmShownDataLoaderDialog(boolean mShownDataLoaderDialog) {
    this.mShownDataLoaderDialog = mShownDataLoaderDialog;
  }

  public boolean ismShownStopLoaderDialog() {
    return mShownStopLoaderDialog;
  }

  public void setmShownStopLoaderDialog(boolean mShownStopLoaderDialog) {
    this.mShownStopLoaderDialog = mShownStopLoaderDialog;
  }
  
  /**
   * Returns true as soon as any of the twelve flags is set, checking them in declaration order
   * with short-circuit OR. A dialog flag added to this class but left out of this expression would
   * be ignored here, so the two must be kept in step.
   */
  public boolean isAnyDialogShown() {
    return  mShownAuthorizationFailureDialog
        ||  mShownServerConnectionErrorDialog
        ||  mShownDataLoaderDialog
        ||  mShownStopLoaderDialog
        ||  mShownNoRoutesSelectedDialog
        ||  mShownRouteChooserDialog
        ||  mShownStopChooserDialog
        ||  mShownRouteStopDirectionsDialog
        ||  mShownWalkingOrDrivingDirectionsDialog
        ||  mShownStopTimesDialog
        ||  mShownStopRefreshDialog
        ||  mShownRouteForStopDialog
        ;
        
  }

  public boolean ismShownAuthorizationFailureDialog() {
    return mShownAuthorizationFailureDialog;
  }

  public void setmShownAuthorizationFailureDialog(
      boolean mShownAuthorizationFailureDialog) {
    this.mShownAuthorizationFailureDialog = mShownAuthorizationFailureDialog;
  }

  public boolean ismShownServerConnectionErrorDialog() {
    return mShownServerConnectionErrorDialog;
  }

  public void setmShownServerConnectionErrorDialog(
      boolean mShownServerConnectionErrorDialog) {
    this.mShownServerConnectionErrorDialog = mShownServerConnectionErrorDialog;
  }

  public boolean ismShownNoRoutesSelectedDialog() {
    return mShownNoRoutesSelectedDialog;
  }

  public void setmShownNoRoutesSelectedDialog(boolean mShownNoRoutesSelectedDialog) {
    this.mShownNoRoutesSelectedDialog = mShownNoRoutesSelectedDialog;
  }

  public boolean ismShownRouteChooserDialog() {
    return mShownRouteChooserDialog;
  }

  public void setmShownRouteChooserDialog(boolean mShownRouteChooserDialog) {
    this.mShownRouteChooserDialog = mShownRouteChooserDialog;
  }

  public boolean ismShownStopChooserDialog() {
    return mShownStopChooserDialog;
  }

  public void setmShownStopChooserDialog(boolean mShownStopChooserDialog) {
    this.mShownStopChooserDialog = mShownStopChooserDialog;
  }

  /**
   * Returns the stored reference itself, so later readers see any changes a caller makes to the
   * stop object.
   */
  public GeoLocatedStop getGeoLocatedStop() {
    return geoLocatedStop;
  }

  public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
    this.geoLocatedStop = geoLocatedStop;
  }

  public GeoLocatedNameAndExternalSystemId getGlnForScheduleDisplay() {
    return glnForScheduleDisplay;
  }

  public void setGlnForScheduleDisplay(
      GeoLocatedNameAndExternalSystemId glnForScheduleDisplay) {
    this.glnForScheduleDisplay = glnForScheduleDisplay;
  }

  public SimpleRoute getSimpleRoute() {
    return simpleRoute;
  }

  public void setSimpleRoute(SimpleRoute simpleRoute) {
    this.simpleRoute = simpleRoute;
  }

  public Integer getRouteId() {
    return routeId;
  }

  /**
   * Passing null puts the route id back into its unset state.
   */
  public void setRouteId(Integer routeId) {
    this.routeId = routeId;
  }

  public boolean ismShownRouteStopDirectionsDialog() {
    return mShownRouteStopDirectionsDialog;
  }

  public void setmShownRouteStopDirectionsDialog(
      boolean mShownRouteStopDirectionsDialog) {
    this.mShownRouteStopDirectionsDialog = mShownRouteStopDirectionsDialog;
  }

  public boolean ismShownWalkingOrDrivingDirectionsDialog() {
    return mShownWalkingOrDrivingDirectionsDialog;
  }

  public void setmShownWalkingOrDrivingDirectionsDialog(
      boolean mShownWalkingOrDrivingDirectionsDialog) {
    this.mShownWalkingOrDrivingDirectionsDialog = mShownWalkingOrDrivingDirectionsDialog;
  }

  public boolean ismShownStopTimesDialog() {
    return mShownStopTimesDialog;
  }

  public void setmShownStopTimesDialog(boolean mShownStopTimesDialog) {
    this.mShownStopTimesDialog = mShownStopTimesDialog;
  }

  public StopRefreshLoader getStopRefreshLoader() {
    return stopRefreshLoader;
  }

  /**
   * Passing null clears the held loader, in the same way as the other loader setters.
   */
  public void setStopRefreshLoader(StopRefreshLoader stopRefreshLoader) {
    this.stopRefreshLoader = stopRefreshLoader;
  }

  public boolean ismShownStopRefreshDialog() {
    return mShownStopRefreshDialog;
  }

  public void setmShownStopRefreshDialog(boolean mShownStopRefreshDialog) {
    this.mShownStopRefreshDialog = mShownStopRefreshDialog;
  }

  public boolean ismShownRouteForStopDialog() {
    return mShownRouteForStopDialog;
  }

  public void setmShownRouteForStopDialog(boolean mShownRouteForStopDialog) {
    this.mShownRouteForStopDialog = mShownRouteForStopDialog;
  }
  
}
