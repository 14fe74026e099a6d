/*
 * Plain options the app fills before passing them to CyveRia.getInstance; every flag starts false
 * and the map starts empty.
 */
package com.cyveria;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Options given to CyveRia.getInstance. socialAppConfigs maps a social action name to its app
 * settings: is_custom_impl, icon_id, pkg_name and cls_name.
 */
public class Config {
	public boolean runEmulatorChecks;
	public boolean runRootChecks;
	public boolean collectAdvertisingId;
	public Map<String, JSONObject> socialAppConfigs = new HashMap<>();

	public Config() {
	}
}
