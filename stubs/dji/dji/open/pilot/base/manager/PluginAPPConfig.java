// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.manager;

import dji.open.pilot.base.ui.NavigateAction;

/** What DJI Pilot shows for the plug-in's entry: its title, icon file and home action. */
public class PluginAPPConfig {
    private String title;
    private String iconResFileName;
    private NavigateAction homePageOnClickAction;

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }

    public void setIconResFileName(String name) { this.iconResFileName = name; }
    public String getIconResFileName() { return iconResFileName; }

    public void setHomePageOnClickAction(NavigateAction action) { this.homePageOnClickAction = action; }
    public NavigateAction getHomePageOnClickAction() { return homePageOnClickAction; }
}
