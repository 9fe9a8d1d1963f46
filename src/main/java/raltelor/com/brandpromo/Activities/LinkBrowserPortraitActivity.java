/*
 * Reuses all of BrandWebActivity's page loading and dialogs without adding behavior.
 */
package raltelor.com.brandpromo.Activities;

public class LinkBrowserPortraitActivity extends BrandWebActivity {

    /**
     * Constructor.
     */
    public LinkBrowserPortraitActivity() {

    }

}
