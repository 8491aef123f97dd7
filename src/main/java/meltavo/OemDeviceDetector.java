/*
 * Holds one static distribution channel and answers feature and identity questions from it. The
 * channel is GooglePlayStore until setChannelByName replaces it with one of the OEM_ constants.
 * Build.MANUFACTURER, MODEL, BOARD and ID are read once at class initialization into static
 * finals. Each OEM channel looks one of them up in its own parallel name and code arrays to
 * produce a numeric code, a model string and a match flag. Feature checks come in three nested
 * tiers (restricted, secondary, tertiary), each requiring the one before, and only the Sunil and
 * Vivitek channels have a tier that depends on the looked-up code.
 */
package meltavo;

import android.os.Build;
import android.util.Log;

import app.media.bridge.MediaBridge;

/**
 * Declared abstract and made only of static members, so callers use it without an instance.
 */
public abstract class OemDeviceDetector
{
	/**
	 * Each allows* method from here through allowsSilentInstall returns a constant false, whatever
	 * the channel.
	 */
	public static boolean allowsAppSwap()
	{
		return false;
	}

	public static boolean allowsAutoUpdate()
	{
		return false;
	}

	public static boolean allowsBackgroundUpdate()
	{
		return false;
	}

	public static boolean allowsNightMode()
	{
		return false;
	}

	public static boolean allowsPreload()
	{
		return false;
	}

	public static boolean allowsRemoteInstall()
	{
		return false;
	}

	public static boolean allowsSilentInstall()
	{
		return false;
	}

	/**
	 * The session-state file, the Cast stop before AirPlay mirroring and the local Cast mirror
	 * next to a remote listener belong to the OEM builds.
	 */
	public static boolean notifiesSessionState()
	{
		// These three depend on the channel alone: any OEM_ value turns all of them on, whether or
		// not matchesDeviceInfo finds the device in that vendor's table.
		return isOemChannel();
	}

	public static boolean stopsCastBeforeMirror()
	{
		return isOemChannel();
	}

	public static boolean forcesLocalMirror()
	{
		return isOemChannel();
	}

	/**
	 * Receiver support follows the tiers: restricted for AirPlay, AirTunes and the DLNA renderer,
	 * secondary for Cast (see MediaBridge.isSupported), its config and DIAL, tertiary for YouTube,
	 * AllJoyn, DMP and Samba. Every tier holds on the store channels.
	 */
	public static boolean isAirplaySupported()
	{
		// Example: channel OEM_SUNIL with model "A23" gives sunilCode 23, not 25, so
		// isOemRestricted is false and AirPlay, AirTunes and DLNA renderer support are all off.
		return isOemRestricted();
	}

	public static boolean isAirtunesSupported()
	{
		return isOemRestricted();
	}

	public static boolean isDmrSupported()
	{
		return isOemRestricted();
	}

	public static boolean isCastSupported()
	{
		// Cast support bypasses the tier chain: the channel has no effect on it here, and the
		// result is whatever MediaBridge.isSupported reports.
		return MediaBridge.isSupported();
	}

	public static boolean isCastConfigEnabled()
	{
		// Follows isOemSecondary, which is false whenever isOemRestricted is false, so a Sunil
		// device whose model is not "XS" also loses Cast config and DIAL.
		return isOemSecondary();
	}

	public static boolean isOpenDialSupported()
	{
		return isOemSecondary();
	}

	public static boolean isYouTubeSupported()
	{
		// Example: channel OEM_VIVITEK with model "Z1H" gives vivitekCode 116. That makes the
		// secondary tier false and so this one too, turning YouTube off while AirPlay stays on.
		return isOemTertiary();
	}

	public static boolean isAllJoynSupported()
	{
		return isOemTertiary();
	}

	public static boolean isDmpSupported()
	{
		return isOemTertiary();
	}

	public static boolean isSambaSupported()
	{
		return isOemTertiary();
	}

	// the platform's debug logging switch: adb shell setprop log.tag.MeltaVo DEBUG
	public static boolean isDebug()
	{
		// The result is not cached in this class, so each call asks Log again.
		return Log.isLoggable("MeltaVo", Log.DEBUG);
	}

	/**
	 * The constant names double as the strings setChannelByName accepts for the OEM_ values. A new
	 * constant needs a case in getChannelCode, getChannelModel, matchesDeviceInfo and
	 * setChannelByName. Otherwise the default branches give 0, "" and false, and the constant can
	 * never be selected.
	 */
	public enum DistributionChannel
	{
		GooglePlayStore,
		AmazonAppStore,
		DroidActivator,
		OEM_NovoTech,
		OEM_SUNIL,
		OEM_COODIS,
		OEM_TDX,
		OEM_BEAM,
		OEM_KTS,
		OEM_AVER,
		OEM_PROWISE,
		OEM_VIVITEK,
		OEM_CINEMOOD,
		OEM_ACTIONTEC,
		OEM_ALPINE,
		OEM_SCREENEO,
		OEM_SBERBANK;
	}

	/**
	 * The only mutable state: every channel test, tier and lookup reads it, and only
	 * setChannelByName writes it. Calls made before setChannelByName see GooglePlayStore.
	 */
	private static DistributionChannel currentChannel = DistributionChannel.GooglePlayStore;

	public static int getChannelCode()
	{
		int result = 0;
		// Store channels report 0. Each OEM channel returns its vendor lookup, which is also 0
		// when the device is not in the table, so 0 alone does not separate a store build from an
		// unmatched OEM device. Example: OEM_VIVITEK with Build.MODEL "q10" matches index 2
		// ignoring case and yields 112.
		switch (currentChannel)
		{
		case GooglePlayStore:
		case AmazonAppStore:
		case DroidActivator:
			result = 0;
			break;

		case OEM_NovoTech:
			result = novoCode();
			break;
		case OEM_SUNIL:
			result = sunilCode();
			break;
		case OEM_COODIS:
			result = coodisCode();
			break;
		case OEM_TDX:
			result = tdxCode();
			break;
		case OEM_BEAM:
			result = beamCode();
			break;
		case OEM_AVER:
			result = averCode();
			break;
		case OEM_KTS:
			result = ktsCode();
			break;
		case OEM_PROWISE:
			result = prowiseCode();
			break;
		case OEM_VIVITEK:
			result = vivitekCode();
			break;
		case OEM_CINEMOOD:
			result = cinemoodCode();
			break;
		case OEM_ACTIONTEC:
			result = actiontecCode();
			break;
		case OEM_ALPINE:
			result = alpineCode();
			break;
		case OEM_SCREENEO:
			result = screeneoCodeForModel();
			break;
		case OEM_SBERBANK:
			result = sberbankCode();
			break;

		default:
			break;
		}
		return result;
	}

	public static String getChannelModel()
	{
		String result = "";
		// Returns the raw device string the vendor table is keyed on, even when the lookup found
		// nothing. That is Build.BOARD for NovoTech, Build.ID for Coodis and Beam,
		// Build.MANUFACTURER for Aver and Prowise, and Build.MODEL for the rest and for store
		// channels.
		switch (currentChannel)
		{
		case GooglePlayStore:
		case AmazonAppStore:
		case DroidActivator:
			result = Build.MODEL;
			break;

		case OEM_NovoTech:
			result = buildBoard;
			break;
		case OEM_SUNIL:
			result = sunilModel;
			break;
		case OEM_COODIS:
			result = buildId;
			break;
		case OEM_TDX:
			result = tdxModel;
			break;
		case OEM_BEAM:
			result = beamBuildId;
			break;
		case OEM_AVER:
			result = averManufacturer;
			break;
		case OEM_KTS:
			result = ktsModel;
			break;
		case OEM_PROWISE:
			result = buildManufacturer;
			break;
		case OEM_VIVITEK:
			result = buildModel;
			break;
		case OEM_CINEMOOD:
			result = cinemoodModel;
			break;
		case OEM_ACTIONTEC:
			result = actiontecModel;
			break;
		case OEM_ALPINE:
			result = alpineModel;
			break;
		case OEM_SCREENEO:
			result = screeneoModel;
			break;
		case OEM_SBERBANK:
			result = sberbankModel;
			break;

		default:
			break;
		}
		return result;
	}

	public static boolean isActiontecChannel()
	{
		return currentChannel == DistributionChannel.OEM_ACTIONTEC;
	}

	public static boolean isAlpineChannel()
	{
		return currentChannel == DistributionChannel.OEM_ALPINE;
	}

	public static boolean isAmazonChannel()
	{
		return currentChannel == DistributionChannel.AmazonAppStore;
	}

	public static boolean isCinemoodChannel()
	{
		return currentChannel == DistributionChannel.OEM_CINEMOOD;
	}

	public static boolean isCoodisChannel()
	{
		return currentChannel == DistributionChannel.OEM_COODIS;
	}

	public static boolean isDroidActivatorChannel()
	{
		return currentChannel == DistributionChannel.DroidActivator;
	}

	public static boolean isGooglePlayChannel()
	{
		return currentChannel == DistributionChannel.GooglePlayStore;
	}

	public static boolean isKtsChannel()
	{
		return currentChannel == DistributionChannel.OEM_KTS;
	}

	public static boolean isNovoTechChannel()
	{
		return currentChannel == DistributionChannel.OEM_NovoTech;
	}

	public static boolean isOemChannel()
	{
		// Any channel other than the three store ones counts as OEM, so a newly added enum
		// constant is treated as OEM automatically.
		return !isGooglePlayChannel() && !isAmazonChannel() && !isDroidActivatorChannel();
	}

	public static boolean isOemRestricted()
	{
		// Past the channel test, only the Sunil branch can return false, and it does so unless
		// sunilCode is 25, the code at index 3 for model "XS". Every other branch and the final
		// return give true.
		if (!isOemChannel())
			return true;

		if (isSunilChannel())
			return sunilCode() == 25;

		if (isNovoTechChannel())
			return true;
		if (isKtsChannel())
			return true;

		if (isVivitekChannel())
			return true;

		if (isProwiseChannel())
			return true;

		if (isCinemoodChannel())
			return true;
		if (isAlpineChannel())
			return true;

		if (isScreeneoChannel())
			return true;
		if (isSberbankChannel())
			return true;

		return true;
	}

	public static boolean isOemSecondary()
	{
		// Nested on isOemRestricted, so a false there ends here too. Among OEM channels only
		// Vivitek is narrowed further: vivitekCode 116, index 6 for model "Z1H", turns this tier
		// off while the restricted tier stays on.
		if (!isOemRestricted())
			return false;

		if (!isOemChannel())
			return true;

		if (isVivitekChannel())
			return vivitekCode() != 116;
		if (isAlpineChannel())
			return true;

		if (isScreeneoChannel())
			return true;

		if (isActiontecChannel())
			return true;
		if (isSberbankChannel())
			return true;

		return true;
	}

	public static boolean isOemTertiary()
	{
		// Requires isOemSecondary, and every branch after that returns true, so for each channel
		// this tier gives the same result as the secondary one.
		if (!isOemSecondary())
			return false;

		if (!isOemChannel())
			return true;

		if (isAlpineChannel())
			return true;
		if (isSberbankChannel())
			return true;

		return true;
	}

	public static boolean isProwiseChannel()
	{
		return currentChannel == DistributionChannel.OEM_PROWISE;
	}

	public static boolean isSberbankChannel()
	{
		return currentChannel == DistributionChannel.OEM_SBERBANK;
	}

	public static boolean isScreeneoChannel()
	{
		return currentChannel == DistributionChannel.OEM_SCREENEO;
	}

	public static boolean isSunilChannel()
	{
		return currentChannel == DistributionChannel.OEM_SUNIL;
	}

	public static boolean isVivitekChannel()
	{
		return currentChannel == DistributionChannel.OEM_VIVITEK;
	}

	public static boolean matchesDeviceInfo()
	{
		boolean result = false;
		// Store channels never match, and each OEM channel delegates to its vendor matcher. For
		// the vendors that check only their table, a match always pairs with a nonzero code from
		// the matching lookup.
		switch (currentChannel)
		{
		case GooglePlayStore:
		case AmazonAppStore:
		case DroidActivator:
			result = false;
			break;

		case OEM_NovoTech:
			result = matchesNovoBoard();
			break;
		case OEM_SUNIL:
			result = matchesSunilModel();
			break;
		case OEM_COODIS:
			result = matchesCoodisId();
			break;
		case OEM_TDX:
			result = matchesTdxModel();
			break;
		case OEM_BEAM:
			result = matchesBeamBuild();
			break;
		case OEM_AVER:
			result = matchesAverManufacturer();
			break;
		case OEM_KTS:
			result = matchesKtsModel();
			break;
		case OEM_PROWISE:
			result = matchesProwiseManufacturer();
			break;
		case OEM_VIVITEK:
			result = matchesVivitekModel();
			break;
		case OEM_CINEMOOD:
			result = matchesCinemoodModel();
			break;
		case OEM_ACTIONTEC:
			result = matchesActiontecModel();
			break;
		case OEM_ALPINE:
			result = matchesAlpineModel();
			break;
		case OEM_SCREENEO:
			result = matchesScreeneoModel();
			break;
		case OEM_SBERBANK:
			result = isSberbankDevice();
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Read once when the class initializes, and every vendor lookup and getChannelModel use these
	 * copies. Static finals initialize in textual order, so each alias further down must stay
	 * after the field it copies or it would still be null when read.
	 */
	private static final String buildManufacturer = Build.MANUFACTURER;
	private static final String buildModel = Build.MODEL;
	private static final String buildBoard = Build.BOARD;
	private static final String buildId = Build.ID;

	/**
	 * Parallel to vivitekCodes by index, so both arrays must keep the same length and order.
	 * Matching ignores case, and the first equal entry decides the code.
	 */
	private static final String[] vivitekModels = {"Qube", "Q3 Plus", "Q10", "Q15", "Q38", "Q39", "Z1H", "Z3",
			"Z5", "H1192", "HK2200", "HK3200", "HK4200", "HK5200", "MT", "L2", "M7",
			"D8X", "Q9", "Mini", "Q25", "Q9", "Q39", "Q10", "Z3", "Z5", "T1"};
	private static final int[] vivitekCodes = {110, 111, 112, 113, 114, 115, 116, 117,
			118, 119, 120, 121, 122, 123, 124, 125, 126,
			127, 128, 129, 130, 131, 132, 133, 134, 135, 136};
	private static int vivitekCode()
	{
		for (int i = 0; i < vivitekModels.length; i++)
			if (buildModel.equalsIgnoreCase(vivitekModels[i]))
				return vivitekCodes[i];
		return 0;
	}
	private static boolean matchesVivitekModel()
	{
		for (int i = 0; i < vivitekModels.length; i++)
			if (buildModel.equalsIgnoreCase(vivitekModels[i]))
				return true;
		return false;
	}

	/**
	 * Matched against Build.BOARD rather than the model.
	 */
	private static final String[] novoBoards = {"NovoConnectPro", "NovoEnterprise", "NovoCast", "NovoUL", "NovoTouch",
			"NovoConnect-NV1000", "NT1K", "NT2K", "NT2C", "NE4000", "NP2100", "NP2200", "NC1100"};
	private static final int[] novoCodes = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72};
	private static int novoCode()
	{
		for (int i = 0; i < novoBoards.length; i++)
			if (buildBoard.equalsIgnoreCase(novoBoards[i]))
				return novoCodes[i];
		return 0;
	}
	private static boolean matchesNovoBoard()
	{
		for (int i = 0; i < novoBoards.length; i++)
			if (buildBoard.equalsIgnoreCase(novoBoards[i]))
				return true;
		// The fallback "Novo" prefix test is case-sensitive, unlike the list check, and novoCode
		// has no such fallback. So an unlisted board such as "NovoX" matches while its code stays
		// 0.
		return buildBoard.startsWith("Novo");
	}

	/**
	 * Sunil and TDX both list "m201": the active channel decides whether that model yields 26 or
	 * 50.
	 */
	private static final String[] sunilModels = {"A23", "MBX reference board (stvmx)", "XS", "m201"};
	private static final int[] sunilCodes = {23, 24, 25, 26};
	private static final String sunilModel = buildModel;
	private static int sunilCode()
	{
		for (int i = 0; i < sunilModels.length; i++)
			if (sunilModel.equalsIgnoreCase(sunilModels[i]))
				return sunilCodes[i];
		return 0;
	}
	private static boolean matchesSunilModel()
	{
		for (int i = 0; i < sunilModels.length; i++)
			if (sunilModel.equalsIgnoreCase(sunilModels[i]))
				return true;
		return false;
	}

	/**
	 * Compared with Build.ID, the build identifier, rather than a model name.
	 */
	private static final String[] coodisIds = {"CB100", "CB101", "CB-200", "CB-300"};
	private static final int[] coodisCodes = {30, 31, 32, 33};
	private static int coodisCode()
	{
		for (int i = 0; i < coodisIds.length; i++)
			if (buildId.equalsIgnoreCase(coodisIds[i]))
				return coodisCodes[i];
		return 0;
	}
	private static boolean matchesCoodisId()
	{
		for (int i = 0; i < coodisIds.length; i++)
			if (buildId.equalsIgnoreCase(coodisIds[i]))
				return true;
		return false;
	}

	private static final String[] tdxModels = {"m201"};
	private static final int[] tdxCodes = {50};
	private static final String tdxModel = buildModel;
	private static int tdxCode()
	{
		for (int i = 0; i < tdxModels.length; i++)
			if (tdxModel.equalsIgnoreCase(tdxModels[i]))
				return tdxCodes[i];
		return 0;
	}
	private static boolean matchesTdxModel()
	{
		for (int i = 0; i < tdxModels.length; i++)
			if (tdxModel.equalsIgnoreCase(tdxModels[i]))
				return true;
		return false;
	}

	/**
	 * Also keyed on Build.ID, so matches depend on the firmware build rather than the hardware
	 * model.
	 */
	private static final String[] beamIds = {"JDQ39", "KRT16S"};
	private static final int[] beamCodes = {40, 41};
	private static final String beamBuildId = buildId;
	private static int beamCode()
	{
		for (int i = 0; i < beamIds.length; i++)
			if (beamBuildId.equalsIgnoreCase(beamIds[i]))
				return beamCodes[i];
		return 0;
	}
	private static boolean matchesBeamBuild()
	{
		for (int i = 0; i < beamIds.length; i++)
			if (beamBuildId.equalsIgnoreCase(beamIds[i]))
				return true;
		return false;
	}

	private static final String[] ktsModels = {"Quad-Core Enjoy TV Box", "Quad-Core SiTV", "IPN51_3798_TOA", "TMS-KR01P", "Dynalink TV Box", "HAKO Pro"};
	private static final int[] ktsCodes = {80, 81, 82, 83, 84, 85};
	private static final String ktsModel = buildModel;
	private static int ktsCode()
	{
		for (int i = 0; i < ktsModels.length; i++)
			if (ktsModel.equalsIgnoreCase(ktsModels[i]))
				return ktsCodes[i];
		return 0;
	}
	private static boolean matchesKtsModel()
	{
		for (int i = 0; i < ktsModels.length; i++)
			if (ktsModel.equalsIgnoreCase(ktsModels[i]))
				return true;
		return false;
	}

	/**
	 * The whole manufacturer string must equal this entry, ignoring case; no partial match is
	 * tried.
	 */
	private static final String[] averManufacturers = {"AVer Information Inc"};
	private static final int[] averCodes = {90};
	private static final String averManufacturer = buildManufacturer;
	private static int averCode()
	{
		for (int i = 0; i < averManufacturers.length; i++)
			if (averManufacturer.equalsIgnoreCase(averManufacturers[i]))
				return averCodes[i];
		return 0;
	}
	private static boolean matchesAverManufacturer()
	{
		for (int i = 0; i < averManufacturers.length; i++)
			if (averManufacturer.equalsIgnoreCase(averManufacturers[i]))
				return true;
		return false;
	}

	private static final String[] prowiseManufacturers = {"prowise"};
	private static final int[] prowiseCodes = {101};
	private static int prowiseCode()
	{
		for (int i = 0; i < prowiseManufacturers.length; i++)
			if (buildManufacturer.equalsIgnoreCase(prowiseManufacturers[i]))
				return prowiseCodes[i];
		return 0;
	}
	private static boolean matchesProwiseManufacturer()
	{
		for (int i = 0; i < prowiseManufacturers.length; i++)
			if (buildManufacturer.equalsIgnoreCase(prowiseManufacturers[i]))
				return true;
		return false;
	}

	private static final String[] cinemoodNames = {"CINEMOOD"};
	private static final String cinemoodModel = buildModel;
	private static final int[] cinemoodCodes = {140};
	private static int cinemoodCode()
	{
		for (int i = 0; i < cinemoodNames.length; i++)
			if (cinemoodModel.equalsIgnoreCase(cinemoodNames[i]))
				return cinemoodCodes[i];
		// A model containing upper-case "CINEMOOD" also counts, e.g. "CINEMOOD 360" gives 140.
		// Because contains is case-sensitive, "Cinemood 360" gives 0, while plain "cinemood" still
		// matches through the equalsIgnoreCase loop.
		return cinemoodModel.contains(cinemoodNames[0]) ? cinemoodCodes[0] : 0;
	}
	private static boolean matchesCinemoodModel()
	{
		for (int i = 0; i < cinemoodNames.length; i++)
			if (cinemoodModel.equalsIgnoreCase(cinemoodNames[i]))
				return true;
		return cinemoodModel.contains(cinemoodNames[0]);
	}

	/**
	 * Alpine lists the same first model, so on that device the channel picks 150 or 170.
	 */
	private static final String[] actiontecModels = {"Realtek Kylin 32-bit OTT", "RealtekStark"};
	private static final int[] actiontecCodes = {150, 151};
	/**
	 * actiontecModel, alpineModel, screeneoModel and sberbankModel are chained copies that all end
	 * at Build.MODEL.
	 */
	private static final String actiontecModel = cinemoodModel;
	private static int actiontecCode()
	{
		for (int i = 0; i < actiontecModels.length; i++)
			if (actiontecModel.equalsIgnoreCase(actiontecModels[i]))
				return actiontecCodes[i];
		return 0;
	}
	private static boolean matchesActiontecModel()
	{
		for (int i = 0; i < actiontecModels.length; i++)
			if (actiontecModel.equalsIgnoreCase(actiontecModels[i]))
				return true;
		return false;
	}

	private static final String[] alpineModels = {"Realtek Kylin 32-bit OTT"};
	private static final int[] alpineCodes = {170};
	private static final String alpineModel = actiontecModel;
	private static int alpineCode()
	{
		for (int i = 0; i < alpineModels.length; i++)
			if (alpineModel.equalsIgnoreCase(alpineModels[i]))
				return alpineCodes[i];
		return 0;
	}
	private static boolean matchesAlpineModel()
	{
		for (int i = 0; i < alpineModels.length; i++)
			if (alpineModel.equalsIgnoreCase(alpineModels[i]))
				return true;
		return true;
	}

	/**
	 * Parallel to screeneoCodes by index; 208 is absent from that array and is produced only by
	 * the NPX prefix fallback.
	 */
	private static final String[] screeneoModels = {"Screeneo S6", "rk3328", "HDP3550", "PH300", "PPX620", "Screeneo S4", "NPX542", "NPX544",
			"SCN350CN", "SCN450CN", "SCN550CN", "SCN355"};
	private static final int[] screeneoCodes = {200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212};
	private static final String screeneoModel = alpineModel;
	private static boolean matchesScreeneoModel()
	{
		for (String model : screeneoModels)
			if (screeneoModel.equalsIgnoreCase(model))
				return true;
		// The prefix tests are case-sensitive while the list check is not. So "npx542" matches
		// through the list, but an unlisted "npx600" does not, and neither does it get a prefix
		// code.
		return screeneoModel.startsWith("NPX") || screeneoModel.startsWith("PPX");
	}
	private static int screeneoCodeForModel()
	{
		// Example: "NPX542" is listed and returns 206, while an unlisted "NPX600" skips the loop
		// and gets 208 from the prefix test.
		for (int i = 0; i < screeneoModels.length; i++)
			if (screeneoModel.equalsIgnoreCase(screeneoModels[i]))
				return screeneoCodes[i];
		// Unlisted models fall back to a code by series prefix
		if (screeneoModel.startsWith("NPX"))
			return 208;
		if (screeneoModel.startsWith("PPX"))
			return 209;
		return 0;
	}

	private static final String sberbankModel = screeneoModel;
	private static int sberbankCode()
	{
		// A fixed code independent of the device. sberbankModel is still Build.MODEL and is
		// reported only by getChannelModel.
		return 250;
	}
	private static boolean isSberbankDevice()
	{
		return true;
	}

	// Unknown names leave the current channel unchanged
	public static void setChannelByName(String name)
	{
		try
		{
			DistributionChannel channel = null;
			// A String switch compares with equals, so names are case-sensitive and must spell an
			// OEM_ constant exactly. The three store names have no case, so this method cannot
			// switch back to a store channel. A null name makes the switch throw
			// NullPointerException, which the catch below absorbs, leaving the channel as it was.
			switch (name)
			{
			case "OEM_NovoTech":
				channel = DistributionChannel.OEM_NovoTech;
				break;
			case "OEM_SUNIL":
				channel = DistributionChannel.OEM_SUNIL;
				break;
			case "OEM_COODIS":
				channel = DistributionChannel.OEM_COODIS;
				break;
			case "OEM_TDX":
				channel = DistributionChannel.OEM_TDX;
				break;
			case "OEM_BEAM":
				channel = DistributionChannel.OEM_BEAM;
				break;
			case "OEM_KTS":
				channel = DistributionChannel.OEM_KTS;
				break;
			case "OEM_AVER":
				channel = DistributionChannel.OEM_AVER;
				break;
			case "OEM_PROWISE":
				channel = DistributionChannel.OEM_PROWISE;
				break;
			case "OEM_VIVITEK":
				channel = DistributionChannel.OEM_VIVITEK;
				break;
			case "OEM_CINEMOOD":
				channel = DistributionChannel.OEM_CINEMOOD;
				break;
			case "OEM_ACTIONTEC":
				channel = DistributionChannel.OEM_ACTIONTEC;
				break;
			case "OEM_ALPINE":
				channel = DistributionChannel.OEM_ALPINE;
				break;
			case "OEM_SCREENEO":
				channel = DistributionChannel.OEM_SCREENEO;
				break;
			case "OEM_SBERBANK":
				channel = DistributionChannel.OEM_SBERBANK;
				break;
			default:
				break;
			}

			if (channel != null)
				currentChannel = channel;
		}
		catch (Throwable exc)
		{
		}
	}
}
