/*
 * Responds to broadcasts by changing streaming-receiver settings and running protocols, then
 * starting or stopping MeltaVoService to match. Boot and package-replaced broadcasts only get
 * through when auto-start is on. A command broadcast reads a "cmd" extra, stores the enabled flag
 * in SettingsStore, then calls the matching start or stop on the MeltaVoProcess.
 * updateMeltaVoService runs last and reads those flags, so the service's lifetime follows whatever
 * the command just stored.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import meltavo.MeltaVoProcess;
import meltavo.SettingsStore;
import util.Logger2;

public class BootCompletedReceiver extends BroadcastReceiver
{
	private static String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger2.log(TAG, "intent : " + intent);
		VeldeRexAppImpl app = (VeldeRexAppImpl)context.getApplicationContext();
		SettingsStore settings = app.getSettings();
		if (!(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) && !(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)))
		{
			// The action is compared ignoring case; any other action returns before settings or
			// the service are touched.
			if (!intent.getAction().equalsIgnoreCase("com.velderex.receiver.action.COMMAND")) return;
				String cmd = intent.getStringExtra("cmd");
			// A command broadcast without "cmd" changes nothing and skips the service update.
			if (cmd == null) return;
			MeltaVoProcess process = app.getNetworkController();

			// Only start_all enables DIAL; no single command below changes it.
			if (cmd.equalsIgnoreCase("start_all"))
			{
				settings.setAirPlayEnabled(true);
				settings.setAirTunesEnabled(true);
				settings.setChromecastEnabled(true);
				settings.setDialEnabled(true);
				settings.setDlnaRendererEnabled(true);
				process.startAirplay();
				process.startAirtunes();
				process.startCast();
				process.startOpenDial();
				process.startMediaRenderer();
			}
			else if (cmd.equalsIgnoreCase("stop_all"))
			{
				settings.setAirPlayEnabled(false);
				settings.setAirTunesEnabled(false);
				settings.setChromecastEnabled(false);
				settings.setDialEnabled(false);
				settings.setDlnaRendererEnabled(false);
				process.stopAirplay();
				process.stopAirtunes();
				process.stopCast();
				process.stopOpenDial();
				process.stopMediaRenderer();
			}

			// This chain is separate from the all-services branch above, so start_all and stop_all
			// match nothing here and go on to the service update.
			if (cmd.equalsIgnoreCase("start_airplay"))
			{
				settings.setAirPlayEnabled(true);
				process.startAirplay();
			}
			else if (cmd.equalsIgnoreCase("stop_airplay"))
			{
				settings.setAirPlayEnabled(false);
				process.stopAirplay();
			}
			else if (cmd.equalsIgnoreCase("start_airtunes"))
			{
				settings.setAirTunesEnabled(true);
				process.startAirtunes();
			}
			else if (cmd.equalsIgnoreCase("stop_airtunes"))
			{
				settings.setAirTunesEnabled(false);
				process.stopAirtunes();
			}
			else if (cmd.equalsIgnoreCase("start_cast"))
			{
				settings.setChromecastEnabled(true);
				process.startCast();
			}
			else if (cmd.equalsIgnoreCase("stop_cast"))
			{
				settings.setChromecastEnabled(false);
				process.stopCast();
			}
			else if (cmd.equalsIgnoreCase("start_dmr"))
			{
				settings.setDlnaRendererEnabled(true);
				process.startMediaRenderer();
			}
			else if (cmd.equalsIgnoreCase("stop_dmr"))
			{
				settings.setDlnaRendererEnabled(false);
				process.stopMediaRenderer();
			}
			else if (cmd.equalsIgnoreCase("set_device_name"))
			{
				String name = intent.getStringExtra("name");
				// A name that is empty or has whitespace or control characters is ignored, and all
				// three names stay as they were.
				if (!TextUtils.isEmpty(name) && TextUtils.isGraphic(name))
				{
					settings.setAirPlayDeviceName(name);
					settings.setChromecastFriendlyName(name);
					settings.setRendererFriendlyName(name);
					// Only protocols that are enabled are restarted, so they advertise the new
					// name; disabled ones pick it up when next started.
					if (settings.isDlnaRendererEnabled())
					{
						process.stopMediaRenderer();
						process.startMediaRenderer();
					}
					if (settings.isAirPlayEnabled())
					{
						process.stopAirplay();
						process.startAirplay();
					}
					if (settings.isAirTunesEnabled())
					{
						process.stopAirtunes();
						process.startAirtunes();
					}
					if (settings.isChromecastEnabled())
					{
						process.stopCast();
						process.startCast();
					}
				}
			}
			else if (cmd.equalsIgnoreCase("set_airplay_password"))
			{
				// The password is stored before applyPinCode, and AirPlay and AirTunes are then
				// restarted only if enabled. DLNA and Cast are left running untouched.
				settings.setAirPlayPassword(intent.getStringExtra("password"));
				process.applyPinCode();
				if (settings.isAirPlayEnabled())
				{
					process.stopAirplay();
					process.startAirplay();
				}
				if (settings.isAirTunesEnabled())
				{
					process.stopAirtunes();
					process.startAirtunes();
				}
			}
		}
		else
		{
			// With auto-start off, boot and upgrade broadcasts leave the service alone.
			if (!settings.isAutoStart()) return;
		}
		// Unknown commands also reach here, so any command re-syncs the service with the stored
		// flags.
		updateMeltaVoService(app,settings);
	}

	private void updateMeltaVoService(VeldeRexAppImpl app, SettingsStore settings) {
		try {
			// The service stops only when all five protocols are disabled; one enabled flag keeps
			// it running.
			if (!settings.isAirPlayEnabled() && !settings.isAirTunesEnabled() && !settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled() && !settings.isDialEnabled()) {
				app.stopService(new Intent(app, MeltaVoService.class));
				return;
			}
			// Below Android O a plain start is used; from O on the service is started as a
			// foreground service.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				app.startService(new Intent(app, MeltaVoService.class));
				return;
			}
			app.startForegroundService(new Intent(app, MeltaVoService.class));
			return;
		}
		catch (Throwable e) {
			return;
		}
	}
}
