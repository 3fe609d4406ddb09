// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.common.register;

import dji.open.pilot.base.manager.PluginAPPConfig;

public class InitSettings {
    private final SDKLinKMode mode;
    private PluginAPPConfig pluginAppConfig;

    public InitSettings(SDKLinKMode mode) { this.mode = mode; }

    public void setPluginAppConfig(PluginAPPConfig config) { this.pluginAppConfig = config; }
    public PluginAPPConfig getPluginAppConfig() { return pluginAppConfig; }
}
