/*
 * Hosts the main screen: a ViewPager of section fragments with a tab strip kept in step with it,
 * and a navigation drawer that opens the export, import and settings screens. Before the toolbar,
 * pager and drawer are set up, onCreate applies the language stored in the default preferences.
 * Page swipes and tab taps both write the current page index to a private preferences file, and
 * startup reads it back so the app reopens on the last page shown. The class also defines the
 * intent extra names and favorite action codes that other screens, such as the contact chooser,
 * read.
 */
package com.torrodex.contactsbookmanager.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.SectionsPagerAdapter;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.Locale;

/**------------------------------------------------------------------------------------------------
 * Main activity for the application
 *----------------------------------------------------------------------------------------------*/
public class ContactsActivity extends ActionBarActivity implements MaterialTabListener {

    /**
     * Value of the FAVORITE_ACTION extra; the contact chooser treats anything other than ADD as
     * removal and uses ADD when the extra is missing.
     */
    public static final int ADD = 0;
    public static final int REMOVE = 1;

    /**
     * The {@link ViewPager} that will display the primary screens of the app.
     */
    ViewPager mViewPager;
    /*
     * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the primary sections of the app.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /*
     * The {@link MaterialTabHost} - indicates the selected tab
     */
    public MaterialTabHost tabHost;

    /*
     * READ_CONTACTS permission code
     */
    public static final int READ_CONTACTS_PERMISSION_CODE = 0;

    /**
     * Preference key under which the last shown page index is stored; page changes and tab taps
     * write it, and onCreate reads it.
     */
    private final String KEY_FRAGMENT_INDEX = "fragment_index";

    /*
     * Extras
     */
    public static final String CONTACTS_DETAILS = "contact_details";
    /**
     * Read by the contact chooser as the group whose members are left out of its list.
     */
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_TITLE = "group_title";
    /**
     * Read by the contact chooser; any value present switches it into group mode, and its absence
     * selects favorites mode.
     */
    public static final String ADD_TO_GROUP_FLAG = "add_to_group";
    /**
     * Read by the contact chooser to pick between ADD and REMOVE.
     */
    public static final String FAVORITE_ACTION = "favorite_action";
    public static final String ALL_CONTACTS_ARRAY = "all_contacts_array";

    public static final String LAST_DOWNLOAD_PATH = "last_download_path";

    /**
     * Name of the private preferences file used by readFromPreferences and saveToPreferences;
     * checkLanguage reads the default preferences instead.
     */
    public static final String PREF_NAME = "contacts_settings";
    /**
     * Same string as the key checkLanguage reads from the default preferences.
     */
    public static final String LANGUAGE = "language";

    /**--------------------------------------------------------------------------------------------
     * Initializes the activity by setting up all necessary components
     *
     * @param savedInstanceState The bundle to restore the activity any data
     *------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Runs before the strings below are fetched with getString, so the toolbar title, tabs and
        // drawer items use the chosen locale.
        checkLanguage();

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on either side of the current one created, so swiping within that
        // range doesn't recreate their fragments.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Get MaterialTabHost from layout
        tabHost = (MaterialTabHost) findViewById(R.id.materialTabHost);

        // When swiping between different sections, select the corresponding Fragment and modify the action bar navigation tab
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip, the saved index and the toolbar title in step with
                // whichever page the pager settles on.
                tabHost.setSelectedNavigationItem(position);
                saveToPreferences(KEY_FRAGMENT_INDEX, position);
                getSupportActionBar().setTitle(mSectionsPagerAdapter.getPageTitle(position));
            }
        });

        // Add tabs to MaterialTabHost. For each tab add icon and tab listener:
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // One tab per adapter page, added in page order, so tab position i maps to page i;
            // onTabSelected relies on this.
            MaterialTab tab = tabHost.newTab()
                    .setIcon(mSectionsPagerAdapter.getIcon(i))
                    .setTabListener(this);

            tabHost.addTab(tab);
        }

        // Set saved fragment index to the UI
        int savedIndex = readFromPreferences(KEY_FRAGMENT_INDEX, 0);
        mViewPager.setCurrentItem(savedIndex);
        // Page 0 is the pager's starting page, so setting it is no change and onPageSelected
        // doesn't set the title; it is set here instead.
        if (savedIndex == 0) {
            getSupportActionBar().setTitle(getString(R.string.all_contacts_text));
        }

        // Setup drawer
        new Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withDisplayBelowToolbar(true)
                .withDrawerWidthDp(280)
                .withSelectedItem(0)
                .addDrawerItems(
                        new SectionDrawerItem().withName(getString(R.string.drawer_export_section_text)),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_export_excel_text)).withIcon(R.drawable.ic_export),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_export_vcf_text)).withIcon(R.drawable.ic_export),
                        new SectionDrawerItem().withName(getString(R.string.drawer_import_section_text)),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_import_excel_text)).withIcon(R.drawable.ic_import),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_import_vcf_text)).withIcon(R.drawable.ic_import),
                        new SectionDrawerItem().withName(getString(R.string.drawer_settings_section_text)),
                        new PrimaryDrawerItem().withName(getString(R.string.drawer_settings_text)).withIcon(R.drawable.ic_action_settings))
                .withActionBarDrawerToggleAnimated(true)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        Intent intent;

                        // Positions count the section headers in the order the items were added: 0
                        // export header, 1 Excel export, 2 vCard export, 3 import header, 4 Excel
                        // import, 5 vCard import, 6 settings header, 7 settings; taps on 0, 3 and
                        // 6 match no case and do nothing.
                        switch (position) {
                            case 1:
                                // Export to Excel
                                intent = new Intent(ContactsActivity.this, ExportExcelActivity.class);
                                startActivity(intent);
                                break;
                            case 2:
                                // Export to .vCard
                                intent = new Intent(ContactsActivity.this, ExportVcfActivity.class);
                                startActivity(intent);
                                break;
                            case 4:
                                // Import from Excel
                                intent = new Intent(ContactsActivity.this, ImportExcelActivity.class);
                                startActivity(intent);
                                break;
                            case 5:
                                // Import from .vCard
                                intent = new Intent(ContactsActivity.this, ImportVcfActivity.class);
                                startActivity(intent);
                                break;
                            case 7:
                                intent = new Intent(ContactsActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                break;
                        }
                    }
                })
                .build();

    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Tab positions equal page positions, so the pager moves to the tapped tab's page and the
        // index is saved for the next launch.
        mViewPager.setCurrentItem(materialTab.getPosition());
        saveToPreferences(KEY_FRAGMENT_INDEX, materialTab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {

    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }

    /**--------------------------------------------------------------------------------------------
     * Reads data from SharedPreferences
     * @param key Key of the value
     * @param defaultValue Value to return if the key is not present
     * @return The saved value or defaultValue
     *------------------------------------------------------------------------------------------*/
    private int readFromPreferences(String key, int defaultValue) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key has never been written, e.g. 0 for the page index on
        // first launch.
        return pref.getInt(key, defaultValue);
    }

    /**--------------------------------------------------------------------------------------------
     * Saves data to SharedPreferences
     * @param key Key to assign to the value
     * @param value Value to save
     *------------------------------------------------------------------------------------------*/
    private void saveToPreferences(String key, int value) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so this call doesn't block the page or tab callback.
        editor.apply();
    }

    private void checkLanguage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "English" when no language has been chosen yet.
        String language = preferences.getString("language", "English");

        // Only these two stored values change the locale; any other value leaves the current
        // configuration as it is.
        if (language.equals("English")) {
            // The locale becomes the process default and is applied to the resources'
            // configuration, so later resource lookups resolve to the English strings.
            Locale locale = new Locale("en", "US");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else if (language.equals("Български")) {
            // Language-only locale "bg" with no country, applied to the activity's resources in
            // the same way as the English branch.
            Locale locale = new Locale("bg");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

}
