/*
 * Connects the module's forecast, reminder-review and debug-tools windows to the host application
 * through the FeatureModule callbacks. init loads the user preferences and registers the commands
 * and home-page views. invoke later maps a command URI to one lazily built window controller and
 * reuses it until its shutdown callback clears the field. Collaborators such as the account
 * helper, the repositories and the date formatter are also built on first use and cached.
 * handleEvent passes account-book open and close events to whichever of these objects exist, so
 * they follow the current book.
 */
package com.pelnovia.modules.features.moneyforesight;

import com.google.gson.Gson;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.config.PropertySource;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ForecastWindowController;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage.ForecasterHomePage;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.GsonFactory;
import com.pelnovia.apps.md.view.gui.moneyforesight.install.InstallationInfoFileHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferencesFileHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review.ReminderReviewController;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review.ReminderReviewHomePage;
import com.pelnovia.apps.md.view.gui.moneyforesight.tools.DebugToolsWindow;

import java.awt.Image;
import java.io.File;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class Main extends FeatureModule {
  public static final String APP_TITLE = "Foresight"; // Name on menu/in about box
  
  private static final String COMMAND_SHOW_FORECAST_GUI = "showForecastGui";
  public static final String COMMAND_SHOW_REMINDER_REVIEW_GUI = "showReminderReviewGui";
  private static final String COMMAND_SHOW_DEBUG_TOOLS_GUI = "showDebugToolsGui";
  
  /**
   * Holds the preferences and installation files. It is resolved once per instance from the
   * user.home system property.
   */
  private final File moneyForesightHomeDir = new File(System.getProperty("user.home"), ".moneyforesight");
  private PelnoviaDateFormatter _pelnoviaDateFormatter;

  private ForecastWindowController forecastWindowController;
  private ReminderReviewController reminderReviewController;
  private DebugToolsWindow debugToolsWindow;

  private ForesightUserPreferences foresightUserPreferences;
  private FavouritesRepository _favouritesRepository;
  private AccountSetModelRepository _accountSetModelRepository;
  
  /**
   * This is the init function, inherited from the FeatureModule class.
   * Here we load the user preferences and register the module's features and home page views.
   */
  @Override
  public void init() {
    // The preferences are read once here, and getPreferences keeps returning this same object for
    // the life of the module.
    File foresightUserPreferencesFile = new File(moneyForesightHomeDir, "foresight-user-prefs.json");
    ForesightUserPreferencesFileHelper preferencesFileHelper = new ForesightUserPreferencesFileHelper(foresightUserPreferencesFile);
    this.foresightUserPreferences = preferencesFileHelper.getForesightUserPreferences();
    ForecasterHomePage forecasterHome = new ForecasterHomePage(this);
    ReminderReviewHomePage reviewHome = new ReminderReviewHomePage(this);
    
    // Registration failures are only printed, so init still returns normally. The home pages above
    // are built outside the try, so an exception from their constructors still propagates.
    try {
      // set the name of the feature. This will be the name the user sees
      getContext().registerFeature(this, COMMAND_SHOW_FORECAST_GUI, getIcon(), "Foresight Forecast");
      
      getContext().registerFeature(this, COMMAND_SHOW_REMINDER_REVIEW_GUI, getIcon(), "Foresight Review");
      
      // The tools command is registered only when the host's DEBUG flag is set, so invoke receives
      // it only in that mode.
      if (com.pelnovia.apps.md.controller.Main.DEBUG) {
        getContext().registerFeature(this, COMMAND_SHOW_DEBUG_TOOLS_GUI, null, "Foresight - Tools");
      }

      getContext().registerHomePageView(this, forecasterHome);
      getContext().registerHomePageView(this, reviewHome);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ForesightUserPreferences getPreferences() {
    return this.foresightUserPreferences;
  }
  
  public PelnoviaDateFormatter getDateFormatter() {
    // The formatter is built on the first call and then reused, so later calls share one instance.
    if (this._pelnoviaDateFormatter == null) {
      return this._pelnoviaDateFormatter = new PelnoviaDateFormatter(getContext());
    } else {
      return this._pelnoviaDateFormatter;
    }
  }

  private InstallationInfoFileHelper getInstallationInfoFileHelper() {
    File file = new File(this.moneyForesightHomeDir, "money-foresight.install");
    return new InstallationInfoFileHelper(file);
  }

  /**
   * Uses the property source's isLocal flag to choose between the two verifier types.
   */
  private X509HostnameVerifier initHostnameVerifier(PropertySource propertySource) {
    if (propertySource.isLocal()) {
      return new AllowAllHostnameVerifier();
    } else {
      return new BrowserCompatHostnameVerifier();
    }
  }
  
  private Image getIcon() { // no extension icon is provided
    return null;
  }
  
  @Override
  public String getName() {
    return APP_TITLE;
  }

  /**
   * This function is called when the command to invoke this feature is received.
   * The command part of the URI is one of those registered in init(), optionally
   * followed by '?' or ':' and further parameters.
   * @param uri
   * The URI that was registered to invoke the feature.
   */
  @Override
  public void invoke(String uri) {
    // The command is matched exactly and is case-sensitive. A command that matches none of the
    // three constants does nothing. The checks are not chained, but the constants differ, so at
    // most one window opens.
    String command = getCommandFrom(uri);
    if (command.equals(COMMAND_SHOW_FORECAST_GUI)) {
      showForecastWindow();
    }
    if (command.equals(COMMAND_SHOW_REMINDER_REVIEW_GUI)) {
      // The review window gets the full URI, parameters included, while the other windows get
      // none.
      showReviewWindow(uri);
    }
    if (command.equals(COMMAND_SHOW_DEBUG_TOOLS_GUI)) {
      showDebugToolsWindow();
    }
  }

  /**
   * Checks for '?' before ':', so "a:b?c" yields "a:b" rather than "a".
   * "showReminderReviewGui?x=1" yields "showReminderReviewGui", and a URI with neither character
   * is returned unchanged.
   */
  private String getCommandFrom(String uri) {
    int indexOfQuestionMark = uri.indexOf('?');
    if (indexOfQuestionMark >= 0) {
      return uri.substring(0, indexOfQuestionMark);
    }

    int indexOfColon = uri.indexOf(':');
    if (indexOfColon >= 0) {
      return uri.substring(0, indexOfColon);
    }

    return uri;
  }

  private void showForecastWindow() {
    // A null field means either the window was never opened or its shutdown callback has cleared
    // it. In both cases a fresh controller is built; otherwise the open window is only raised.
    if (this.forecastWindowController == null) {
      // The method reference lets the controller clear this field when its window shuts down, so
      // the next invoke builds a new controller.
      this.forecastWindowController = new ForecastWindowController(getContext(),
          getFavouritesRepository(),
          getAccountSetModelRepository(),
          getAccountHelper(),
          this::onForecastWindowShutdown,
          this.foresightUserPreferences,
          getDateFormatter());
      this.forecastWindowController.show();
    } else {
      forecastWindowController.toFront();
    }
  }

  private void showReviewWindow(String commandUri) {
    if (this.reminderReviewController == null) {
      this.reminderReviewController = new ReminderReviewController(getContext(),
          getDateFormatter(),
          getAccountHelper(),
          this::onReminderReviewWindowShutdown);
      this.reminderReviewController.show(commandUri);
    } else {
      // The URI is passed on to an already open window as well, so it can act on new parameters.
      this.reminderReviewController.toFront(commandUri);
    }
  }

  private void showDebugToolsWindow() {
    // The tools window has no shutdown callback, so once built it is reused by every later call.
    if (this.debugToolsWindow == null) {
      this.debugToolsWindow = new DebugToolsWindow(getAccountHelper());
    }
    this.debugToolsWindow.show();
  }

  private void onForecastWindowShutdown() {
    this.forecastWindowController = null;
  }
  
  private void onReminderReviewWindowShutdown() {
    this.reminderReviewController = null;
  }

  @Override
  public void cleanup() {
    // Only controllers that currently exist are shut down, because the fields are null until first
    // use and after each shutdown callback.
    if (this.forecastWindowController != null) {
      this.forecastWindowController.closeForecaster();
    }
    if (this.reminderReviewController != null) {
      this.reminderReviewController.cleanup();
    }
  }

  public FeatureModuleContext getExposedContext() {
    return getContext();
  }

  private AccountHelper _accountHelper = null;
  public AccountHelper getAccountHelper() {
    // Nothing is cached while no book is open. The method returns null in that case and tries
    // again on the next call.
    if (_accountHelper == null) {
      AccountBook book = getContext().getCurrentAccountBook();
      if (book != null) {
        _accountHelper = new AccountHelper(book);
      }
    }
    return _accountHelper;
  }

  public AccountSetModelRepository getAccountSetModelRepository() {
    if (this._accountSetModelRepository == null) {
      // The Gson instance is built with the account helper that exists at creation time. The
      // repository itself is kept across book changes and is told about them through
      // onAccountBookOpened.
      Gson gson = GsonFactory.getGson(getContext(), getAccountHelper());
      this._accountSetModelRepository = new AccountSetModelRepository(getContext(), gson);
    }
    return this._accountSetModelRepository;
  }

  public FavouritesRepository getFavouritesRepository() {
    if (this._favouritesRepository == null) {
      this._favouritesRepository = new FavouritesRepository(getContext());
      // A newly created repository is given the same opened-book notification that handleEvent
      // sends, so it starts in the state for the current book.
      this._favouritesRepository.onAccountBookOpened();
    }
    return this._favouritesRepository;
  }

  @Override
  public void handleEvent(String appEvent) {
    // Constants come first in these comparisons, so a null event is ignored rather than throwing.
    if ("md:file:opened".equals(appEvent)) {
      onAccountBookOpened();
    }
    if ("md:file:closing".equals(appEvent)) {
      onAccountBookClosing();
    }
  }

  private void onAccountBookOpened() {
    if (this._favouritesRepository != null) {
      this._favouritesRepository.onAccountBookOpened();
    }
    if (this._accountSetModelRepository != null) {
      this._accountSetModelRepository.onAccountBookOpened();
    }
    if (this.forecastWindowController != null) {
      // Open windows are reset and shown again so that they display data from the newly opened
      // book.
      this.forecastWindowController.reset();
      this.forecastWindowController.show();
    }
    if (this.reminderReviewController != null) {
      this.reminderReviewController.reset();
      this.reminderReviewController.show();
    }
    // This does not null-check the helper, unlike the fields above. It relies on the host having a
    // current book when it sends the opened event.
    getAccountHelper().applyDefaultAccountColors();
  }

  private void onAccountBookClosing() {
    if (this.forecastWindowController != null) {
      this.forecastWindowController.onAccountBookClosing();
    }
    if (this.reminderReviewController != null) {
      this.reminderReviewController.onAccountBookClosing();
    }
    // The repository is read into a local variable and checked before use, because it exists only
    // if a forecast window or another caller has created it.
    FavouritesRepository faves = this._favouritesRepository;
    if (faves != null) {
      faves.onAccountBookClosing();
    }
    // The helper is tied to the closing book. Clearing it makes the next getAccountHelper call
    // wrap whichever book is current then.
    _accountHelper = null;
  }
}
