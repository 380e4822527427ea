/*
 * Plugs the forecasting and reminder-review features into the host application as a feature
 * module. init builds the shared collaborators first: the date formatter, the favourites and
 * account-set repositories, the user preferences and a lazily created account helper. It then
 * creates the two home-page views and registers commands and views with the host context. invoke
 * maps a command URI to a window, which is created on first use and brought to the front
 * afterwards. Shutdown callbacks clear the stored controller, so the next invoke creates a new
 * one. handleEvent forwards account-book open and closing events to whichever repositories,
 * windows and home pages exist.
 */
package com.pelnovia.modules.features.moneyforesight;

import com.google.gson.Gson;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.config.PropertySource;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ForecastWindowController;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage.ForecasterHomePageController;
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
	public static final String APP_TITLE = "Foresight";
	private static final String COMMAND_SHOW_FORECAST_GUI = "showForecastGui";
	public static final String COMMAND_SHOW_REMINDER_REVIEW_GUI = "showReminderReviewGui";
	private static final String COMMAND_SHOW_DEBUG_TOOLS_GUI = "showDebugToolsGui";

	/**
	 * The preferences and installation files live in this hidden folder under the user's home
	 * directory; the path is fixed when the module object is constructed.
	 */
	private final File moneyForesightHomeDir = new File(System.getProperty("user.home"), ".moneyforesight");

	private PelnoviaDateFormatter pelnoviaDateFormatter;
	private ForecastWindowController forecastWindowController;
	private ReminderReviewController reminderReviewController;
	private ForecasterHomePageController forecastHomePageController;
    private DebugToolsWindow debugToolsWindow;
	private ReminderReviewHomePage reminderReviewHomePage;
    private AccountHelper accountHelper;
	private ForesightUserPreferences foresightUserPreferences;
	private FavouritesRepository favouritesRepository;
	private AccountSetModelRepository accountSetModelRepository;

	@Override
	public void init() {
	    pelnoviaDateFormatter = new PelnoviaDateFormatter(getContext());
	    favouritesRepository = new FavouritesRepository(getContext());
		// The Gson instance is built with the shared account helper, so getAccountHelper creates
		// that helper here if it does not yet exist.
		Gson gson = GsonFactory.getGson(getContext(), getAccountHelper());
	    accountSetModelRepository = new AccountSetModelRepository(getContext(), gson);
		// Must run before the next line, because the home-page controller takes
		// foresightUserPreferences, which stays null until wireDependencies sets it.
		wireDependencies();
		forecastHomePageController = new ForecasterHomePageController(getContext(), getAccountHelper(), foresightUserPreferences, pelnoviaDateFormatter, favouritesRepository, accountSetModelRepository);
		reminderReviewHomePage = new ReminderReviewHomePage(pelnoviaDateFormatter, accountHelper);
		// Registration failures are only printed, so the module stays initialised and the
		// controllers built above remain in place.
		try {
			getContext().registerFeature(this, COMMAND_SHOW_FORECAST_GUI, getIcon(), APP_TITLE+" Forecast");
			getContext().registerFeature(this, COMMAND_SHOW_REMINDER_REVIEW_GUI, getIcon(), APP_TITLE+" Review");
            // The tools command is registered only when the host's DEBUG flag is set, and it has
            // no icon.
            if(com.pelnovia.apps.md.controller.Main.DEBUG) getContext().registerFeature(this, COMMAND_SHOW_DEBUG_TOOLS_GUI, null, APP_TITLE+" - Tools");
            getContext().registerHomePageView(this, forecastHomePageController);
			getContext().registerHomePageView(this, reminderReviewHomePage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void wireDependencies() {
		ForesightUserPreferencesFileHelper preferencesFileHelper = initPreferencesFileHelper();
		this.foresightUserPreferences = preferencesFileHelper.getForesightUserPreferences();
	}

	private InstallationInfoFileHelper getInstallationInfoFileHelper() {
		File file = new File(moneyForesightHomeDir, "money-foresight.install");
		return new InstallationInfoFileHelper(file);
	}

	private X509HostnameVerifier initHostnameVerifier(PropertySource propertySource) {
		if(propertySource.isLocal()) {
			return new AllowAllHostnameVerifier();
		}
		return new BrowserCompatHostnameVerifier();
	}

	private ForesightUserPreferencesFileHelper initPreferencesFileHelper() {
		File foresightUserPreferencesFile = new File(moneyForesightHomeDir, "foresight-user-prefs.json");
		return new ForesightUserPreferencesFileHelper(foresightUserPreferencesFile);
	}

	private Image getIcon() {
		return null;
	}

	@Override
	public String getName() {
		return APP_TITLE;
	}

	@Override
	public void invoke(final String uri) {

		// uri must be non-null, since getCommandFrom calls indexOf on it.
		String command = getCommandFrom(uri);

		// Each command is checked separately, and a URI that matches none of them is ignored.
		if(command.equals(COMMAND_SHOW_FORECAST_GUI)) {
			showForecastWindow();
		}

		if(command.equals(COMMAND_SHOW_REMINDER_REVIEW_GUI)) {
			// The review window receives the whole URI rather than just the command, so any text
			// after the command reaches the controller.
			showReviewWindow(uri);
		}

		if(command.equals(COMMAND_SHOW_DEBUG_TOOLS_GUI)) {
			showDebugToolsWindow();
		}
	}

	/**
	 * For example, "showReminderReviewGui?x=1" gives "showReminderReviewGui" and
	 * "showForecastGui:extra" gives "showForecastGui". The question mark is checked first, so
	 * "a:b?c" gives "a:b". A URI with neither character is returned unchanged.
	 */
	private String getCommandFrom(String uri) {
		int indexOfQuestionMark = uri.indexOf('?');
		if(indexOfQuestionMark >= 0) {
			return uri.substring(0, indexOfQuestionMark);
		}

		int indexOfColon = uri.indexOf(':');
		if(indexOfColon >= 0) {
			return uri.substring(0, indexOfColon);
		}

		return uri;
	}

	private void showForecastWindow() {
		// A null controller means no window is open, either because none was ever shown or because
		// the shutdown callback cleared the field.
		if(forecastWindowController == null) {
			// onForecastWindowShutdown is passed in so that closing the window sets this field
			// back to null.
			forecastWindowController = new ForecastWindowController(getContext(),
					favouritesRepository,
					accountSetModelRepository,
					getAccountHelper(),
					this::onForecastWindowShutdown,
					foresightUserPreferences,
					pelnoviaDateFormatter);
			forecastWindowController.show();
		}
		else {
			forecastWindowController.toFront();
		}
	}

	private void showReviewWindow(String commandUri) {
		if(reminderReviewController == null) {
			reminderReviewController = new ReminderReviewController(getContext(), pelnoviaDateFormatter, getAccountHelper(), this::onReminderReviewWindowShutdown);
			reminderReviewController.show(commandUri);
		}
		else {
			reminderReviewController.toFront(commandUri);
		}
	}

	private void showDebugToolsWindow() {
		// Unlike the other windows, the tools window is kept once created and show is called on
		// every invoke. No callback ever clears it.
		if(debugToolsWindow == null) {
			debugToolsWindow = new DebugToolsWindow(getAccountHelper());
		}
		debugToolsWindow.show();
	}

	private void onForecastWindowShutdown() {
		forecastWindowController = null;
	}

	private void onReminderReviewWindowShutdown() {
		reminderReviewController = null;
	}

	@Override
	public void cleanup() {
		// The null checks cover windows that were never opened and the case where init never ran.
		if(forecastWindowController != null) {
			forecastWindowController.closeForecaster();
		}
		if(reminderReviewController != null) {
			reminderReviewController.cleanup();
		}
		if(forecastHomePageController != null) {
			forecastHomePageController.closeForecaster();
		}
		if(reminderReviewHomePage != null) {
		}
	}

    /**
     * Created on first request and then reused, so the controllers, home pages and Gson factory
     * all share one instance.
     */
    private AccountHelper getAccountHelper() {
		if(accountHelper == null) {
			accountHelper = new AccountHelper(getContext());
		}
		return accountHelper;
    }

    @Override
	public void handleEvent(final String appEvent) {
		// Event names are compared exactly. A null event matches neither case because equals is
		// called on the literal.
		if ("md:file:opened".equals(appEvent)) {
			onAccountBookOpened();
		}
		if ("md:file:closing".equals(appEvent)) {
			onAccountBookClosing();
		}
	}

	private void onAccountBookOpened() {

		// Repositories are notified first, then any open windows are reset and shown again, and
		// then the home pages are told.
		if(favouritesRepository != null) {
			favouritesRepository.onAccountBookOpened();
		}
		if(accountSetModelRepository != null) {
			accountSetModelRepository.onAccountBookOpened();
		}
		if(forecastWindowController != null) {
			forecastWindowController.reset();
			forecastWindowController.show();
		}
		if(reminderReviewController != null) {
			reminderReviewController.reset();
			reminderReviewController.show();
		}
		if(forecastHomePageController != null) {
			forecastHomePageController.onAccountBookOpened();
		}
		if(reminderReviewHomePage != null) {
			reminderReviewHomePage.onAccountBookOpened();
		}

		// Runs on every open, even when no window exists, and creates the account helper if it is
		// still missing.
		getAccountHelper().applyDefaultAccountColors();
	}

	/**
	 * Only the open windows and the forecast home page are told about closing; the repositories
	 * and the review home page get no closing call.
	 */
	private void onAccountBookClosing() {
		if(forecastWindowController != null) {
			forecastWindowController.onAccountBookClosing();
		}
		if(reminderReviewController != null) {
			reminderReviewController.onAccountBookClosing();
		}
		if(forecastHomePageController != null) {
			forecastHomePageController.onAccountBookClosing();
		}
	}
}
