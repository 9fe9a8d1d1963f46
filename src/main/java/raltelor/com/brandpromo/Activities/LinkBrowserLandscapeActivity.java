/*
 * Shows web pages exactly as BrandWebActivity does, overriding none of its methods.
 */
package raltelor.com.brandpromo.Activities;

public class LinkBrowserLandscapeActivity extends BrandWebActivity {


    /**
     * Constructor.
     */
    public LinkBrowserLandscapeActivity() {

    }

}
