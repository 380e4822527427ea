package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;

import java.awt.Image;

/**
 * Provides a reference to the global properties for a feature
 * module.
 */
public interface FeatureModuleContext 
{
    /** Retrieves a reference to the top of the account tree */
    public RootAccount getRootAccount();
    
    /** Retrieves a String containing the version of Pelnovia,
     * expressed as a String. */
    public String getVersion();
    
    /** Retrieves the build number of Pelnovia. */
    public int getBuild();

    
    /** Tells Pelnovia to show a particular URL */
    public void showURL( String url );

    /** Register a feature module */
    public void registerFeature( FeatureModule fm, String id, Image logo, String description );
    
    /** Register a Home Page View */
    public void registerHomePageView( FeatureModule fm, HomePageView hpv  );
    
    /** Register an Account Editor */
    public void registerAccountEditor( FeatureModule fm, int accountType, AccountEditor editor );
}
