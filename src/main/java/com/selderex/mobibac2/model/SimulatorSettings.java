package com.selderex.mobibac2.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Classe contenant les réglages de la série, spécialité... du simulateur du baccalauréat
 */
public class SimulatorSettings {
	private static final String SIMULATOR_PREFERENCES = "mobiBacSimulator";

	/**
	 * Created lazily on first call with no locking, and shared by every caller in the process.
	 */
	private static SimulatorSettings uniqueInstance;

	//série, spécialité...
	private int serieId;
	private int specialtyId;
	private boolean isOIB; //si l'élève suit l'option internationale du baccalauréat (OIB)

	/**
	 * Boolean so that null can mean "not chosen yet"; validate() rejects null while isOIB is true.
	 */
	private Boolean isOIBChinois; //si l'élève a suivi la filière OIB Chinois
	private boolean isEPSComplement; //si l'élève a suivi l'enseignement d'éducation physique et sportive complément
	private boolean isSectionEuroOrient; //si l'élève a une section européenne ou de langue orientale
	/**
	 * Same null rule as isOIBChinois, but tied to isSectionEuroOrient.
	 */
	private Boolean isLV1EuroOrient; //si false: la langue vivante 2-3 est la langue euro-orient

	//Options
	//-1 = non défini
	private int option1;
	private int option2;
	private int optionEuro;
	//Rattrapages
	//-1 = non défini
	private int rattrapage1;
	private int rattrapage2;
	private boolean isLoaded;
	private boolean isFirstLaunch;


	//message d'erreur, si les réglages sont incorrectes
	private String errorMessage;

	//private constructor
	private SimulatorSettings() {
		this.serieId = -1;
		this.specialtyId = -1;
		this.isOIB = false;
		this.isOIBChinois = null;
		this.isEPSComplement = false;
		this.isSectionEuroOrient = false;
		this.isLV1EuroOrient = null;
		initOptionsAndRattrapages();
		isLoaded = false;
		isFirstLaunch = false;
	}

	//il n'existe qu'une seule instance de SimulatorSettings
	public static SimulatorSettings getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new SimulatorSettings();
		}
		return uniqueInstance;
	}

	/**
	 * Initialise les valeurs des options et des rattrapages
	 */
	private void initOptionsAndRattrapages() {
		this.option1 = -1;
		this.option2 = -1;
		this.optionEuro = -1;

		this.rattrapage1 = -1;
		this.rattrapage2 = -1;
	}

	/**
	 * Charge les réglages depuis les préférences
	 */
	public void loadSettingsFromPreferences(Context context) {
		//obtenir le SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		//Récupérer chaque champ. Les entiers seront par défaut initialisés à -1

		this.serieId = prefs.getInt("seriesId", -1);
		this.specialtyId = prefs.getInt("specialtyId", -1);
		this.isOIB = prefs.getBoolean("isOIB", false);
		// Read only when isOIB is true; otherwise the field keeps its current value, null after
		// construction.
		if (this.isOIB) {
			this.isOIBChinois = prefs.getBoolean("isOIBChinois", false);
		}
		this.isEPSComplement = prefs.getBoolean("isEPSComplement", false);
		this.isSectionEuroOrient = prefs.getBoolean("isSectionEuroOrient", false);
		if (this.isSectionEuroOrient) {
			this.isLV1EuroOrient = prefs.getBoolean("isLV1EuroOrient", false);
		}

		this.option1 = prefs.getInt("option1", -1);
		this.option2 = prefs.getInt("option2", -1);
		this.optionEuro = prefs.getInt("optionEuro", -1);

		this.rattrapage1 = prefs.getInt("rattrapage1", -1);
		this.rattrapage2 = prefs.getInt("rattrapage2", -1);

		isLoaded = true;
		// isFirstLaunch is only ever set to true here; when a serie is stored, it keeps its
		// earlier value.
		if (this.serieId == -1)
			isFirstLaunch = true;
	}

	/**
	 * Enregistre les réglages dans les préférences
	 */
	public void saveSettingsInPreferences(Context context) {
		//initialise les options et les rattrapages
		initOptionsAndRattrapages();
		//obtenir le SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		// Options and rattrapages were reset to -1 just above, so saving the settings also
		// overwrites any stored options and rattrapages with -1.
		SharedPreferences.Editor editor = prefs.edit();

		//Réglages
		editor.putInt("seriesId", serieId);
		editor.putInt("specialtyId", specialtyId);
		editor.putBoolean("isOIB", isOIB);
		// isOIBChinois is unboxed here, so it must be non-null whenever isOIB is true, as
		// validate() requires.
		editor.putBoolean("isOIBChinois", isOIB ? isOIBChinois : false);
		editor.putBoolean("isEPSComplement", isEPSComplement);
		editor.putBoolean("isSectionEuroOrient", isSectionEuroOrient);
		// isLV1EuroOrient is unboxed, so it must be non-null whenever isSectionEuroOrient is true.
		editor.putBoolean("isLV1EuroOrient", isSectionEuroOrient ? isLV1EuroOrient : false);

		//Options et rattrapages
		editor.putInt("option1", option1);
		editor.putInt("option2", option2);
		editor.putInt("optionEuro", optionEuro);
		editor.putInt("rattrapage1", rattrapage1);
		editor.putInt("rattrapage2", rattrapage2);

		//enregistrer les changements
		editor.commit();

		// Only a save clears isFirstLaunch.
		this.isFirstLaunch = false;

	}

	/**
	 * Supprime les réglages des préférences
	 */
	private void clearSettingsInPreferences(Context context) {
		//obtenir le SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		//supprimer toutes les valeurs
		editor.clear();
		//enregistrer les changements
		editor.commit();
	}

	/**
	 * supprimer toutes les valeurs et réinitialise les réglages
	 */
	public void clearSettings(Context context) {
		clearSettingsInPreferences(context);
		// Reloading from the emptied store resets the ids, options and rattrapages to -1 and sets
		// isFirstLaunch. isOIBChinois and isLV1EuroOrient keep their old values, because their
		// flags now read false.
		loadSettingsFromPreferences(context);
	}

	/**
	 * Compare les valeurs des préférences avec celles du singleton.
	 * Retourne true si elles diffèrent.
	 */
	public boolean compareSettingsWithPreferences(Context context) {
		//obtenir le SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		// Options and rattrapages are not compared, only the settings saved by
		// saveSettingsInPreferences.
		if (prefs.getInt("seriesId", -1) != serieId) {
			return true;
		} else if (prefs.getInt("specialtyId", -1) != specialtyId) {
			return true;
		} else if (prefs.getBoolean("isOIB", false) != isOIB) {
			return true;
		} else if (isOIB && !Boolean.valueOf(prefs.getBoolean("isOIBChinois", false)).equals(isOIBChinois)) {
			return true;
		} else if (prefs.getBoolean("isEPSComplement", false) != isEPSComplement) {
			return true;
		} else if (prefs.getBoolean("isSectionEuroOrient", false) != isSectionEuroOrient) {
			return true;
		} else if (isSectionEuroOrient && !Boolean.valueOf(prefs.getBoolean("isLV1EuroOrient", false)).equals(isLV1EuroOrient)) {
			return true;
		}
		return false;
	}

	/**
	 * Enregistre les options dans les préférences
	 */
	public void saveOptionsInPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		//Options
		editor.putInt("option1", option1);
		editor.putInt("option2", option2);
		editor.putInt("optionEuro", optionEuro);
		//enregistrer les changements
		editor.commit();
	}

	/**
	 * Enregistrer les rattrapages dans les préférences
	 */
	public void saveRattrapagesInPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SIMULATOR_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		//Rattrapage
		editor.putInt("rattrapage1", rattrapage1);
		editor.putInt("rattrapage2", rattrapage2);

		//enregistrer les changements
		editor.commit();
	}

	/**
	 * Vérifier si les réglages sont correctes
	 */
	public boolean validate() {
		boolean isValidate = true;
		// Reset on each call; messages of every failed check are concatenated.
		errorMessage = "";

		// -1 is the "not chosen" value for both ids.
		if (this.getSerieId() == -1) {
			errorMessage = "Vous devez choisir une série\n";
			isValidate = false;
		}

		if (this.getSpecialtyId() == -1) {
			errorMessage += "\nVous devez choisir une spécialité\n";
			isValidate = false;
		}

		if (this.isOIB() && this.isOIBChinois() == null) {
			errorMessage += "\nVous devez choisir dans quelle langue vous passez votre section OIB.\n";
			isValidate = false;
		}

		if (this.isSectionEuroOrient() && this.isLV1EuroOrient() == null) {
			errorMessage += "\nVous devez choisir laquelle de vos langues vivantes est celle de votre section européenne ou de langue orientale.";
			isValidate = false;
		}

		return isValidate;
	}

	public int getSerieId() {
		return serieId;
	}

	public void setSerieId(int serieId) {
		this.serieId = serieId;
	}

	public int getSpecialtyId() {
		return specialtyId;
	}

	public void setSpecialtyId(int specialtyId) {
		this.specialtyId = specialtyId;
	}

	public boolean isOIB() {
		return isOIB;
	}

	public void setOIB(boolean isOIB) {
		this.isOIB = isOIB;
	}

	public Boolean isOIBChinois() {
		return isOIBChinois;
	}

	public void setOIBChinois(Boolean isOIBChinois) {
		this.isOIBChinois = isOIBChinois;
	}

	public boolean isEPSComplement() {
		return isEPSComplement;
	}

	public void setEPSComplement(boolean isEPSComplement) {
		this.isEPSComplement = isEPSComplement;
	}

	public boolean isSectionEuroOrient() {
		return isSectionEuroOrient;
	}

	public void setSectionEuroOrient(boolean isSectionEuroOrient) {
		this.isSectionEuroOrient = isSectionEuroOrient;
	}

	public Boolean isLV1EuroOrient() {
		return isLV1EuroOrient;
	}

	public void setLV1EuroOrient(Boolean isLV1EuroOrient) {
		this.isLV1EuroOrient = isLV1EuroOrient;
	}

	public int getOption1() {
		return option1;
	}

	public void setOption1(int option1) {
		this.option1 = option1;
	}

	public int getOption2() {
		return option2;
	}

	public void setOption2(int option2) {
		this.option2 = option2;
	}

	public int getOptionEuro() {
		return optionEuro;
	}

	public void setOptionEuro(int optionEuro) {
		this.optionEuro = optionEuro;
	}

	public int getRattrapage1() {
		return rattrapage1;
	}

	public void setRattrapage1(int rattrapage1) {
		this.rattrapage1 = rattrapage1;
	}

	public int getRattrapage2() {
		return rattrapage2;
	}

	public void setRattrapage2(int rattrapage2) {
		this.rattrapage2 = rattrapage2;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public boolean isFirstLaunch() {
		return isFirstLaunch;
	}

	public String getErrorMessage() {
		return errorMessage;
	}


}
