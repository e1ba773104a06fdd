/*
 * The page's contacts plugin, named "AirContacts". MainActivity registers it with the bridge before
 * the bridge starts.
 */
package pro.brisavo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AirContacts")
public class AirContactsPlugin extends Plugin {}
